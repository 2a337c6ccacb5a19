/*
 * Checked exception raised when shared content exceeds the size limit.
 */
package de.jalderex.kopiermaschine;

public class ContentTooBigException extends Exception {

    public ContentTooBigException(String message) {
        super(message);
    }

}
