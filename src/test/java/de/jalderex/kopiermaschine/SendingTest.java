/*
 * Checks which clipboard changes the app posts. A cleared clip and an intent clip with no text
 * post nothing. A text of 10,500,001 characters posts nothing and shows the "Too big" toast. A
 * normal text is posted, and the partner can decrypt it back to the same UTF-8 string with type
 * text/plain.
 */
package de.jalderex.kopiermaschine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    @Test
    public void copiedTextIsPostedEncryptedForTheOtherDevice() throws Exception {
        final AppHost host = new AppHost();
        host.startPaired();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.clearPrimaryClip();
        clipboard.setPrimaryClip(ClipData.newIntent("no text", new Intent(Intent.ACTION_VIEW)));
        // This is 10,500,001 characters, one more than 10,500,000.
        char[] tooBig = new char[10_500_001];
        Arrays.fill(tooBig, 'k');
        clipboard.setPrimaryClip(ClipData.newPlainText("too big", new String(tooBig)));
        host.serveFor(1500);
        assertEquals("Too big to handle for kopiermaschine :/", ShadowToast.getTextOfLatestToast());
        // None of the three clips above reached the server.
        assertNull(host.other.timestamp());

        String text = "Grüße von der kopiermaschine";
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", text));
        host.waitUntil("the copy is posted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "copied by kopiermaschine!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // receive() decrypts with the partner's private key, so matching text shows it was
        // encrypted for that key.
        TestDevice.Response received = host.other.receive();
        assertEquals("text/plain", received.contentType);
        assertEquals(text, new String(received.body, StandardCharsets.UTF_8));
    }
}
