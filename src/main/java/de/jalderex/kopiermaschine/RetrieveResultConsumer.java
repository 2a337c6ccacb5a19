/*
 * Callback that receives a retrieval result, or null when the retrieval failed.
 */
package de.jalderex.kopiermaschine;

public interface RetrieveResultConsumer {

    void accept(RetrieveContentRunnable.RetrieveResult retrieveResult);
}
