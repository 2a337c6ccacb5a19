/*
 * Sends shares to IntentActivity and checks what reaches the partner. A text share without text, a
 * PDF, an ACTION_VIEW intent and an image over the size limit post nothing, and the last of these
 * shows "Too big". A text share arrives as text/plain. A PNG share arrives with type image/jpeg
 * and the original bytes.
 */
package de.jalderex.kopiermaschine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Builds a bare share intent; callers add EXTRA_TEXT or EXTRA_STREAM themselves.
     */
    private static Intent share(String action, String type) {
        return new Intent(action).setType(type);
    }

    @Test
    public void sharedTextAndImagesArePostedLikeACopy() throws Exception {
        final AppHost host = new AppHost();
        host.startPaired();
        File tooBig = new File(host.app.getCacheDir(), "big.jpg");
        // 10,500,001 zero bytes, one over 10,500,000, to trigger the size check.
        Files.write(tooBig.toPath(), new byte[10_500_001]);

        // An ACTION_SEND text share with no EXTRA_TEXT.
        Robolectric.buildActivity(IntentActivity.class, share(Intent.ACTION_SEND, "text/plain")).setup();
        Robolectric.buildActivity(IntentActivity.class,
                share(Intent.ACTION_SEND, "application/pdf").putExtra(Intent.EXTRA_TEXT, "pdf")).setup();
        Robolectric.buildActivity(IntentActivity.class,
                share(Intent.ACTION_VIEW, "text/plain").putExtra(Intent.EXTRA_TEXT, "view")).setup();
        Robolectric.buildActivity(IntentActivity.class,
                share(Intent.ACTION_SEND, "image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tooBig))).setup();
        host.serveFor(1500);
        // Only the latest toast is checked, so this shows the last share, the too-big image, was
        // rejected.
        assertEquals("Too big to handle for kopiermaschine :/", ShadowToast.getTextOfLatestToast());
        assertNull(host.other.timestamp());

        Robolectric.buildActivity(IntentActivity.class,
                share(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "geteilt")).setup();
        // With previous null, any timestamp counts as new content.
        final String textTimestamp = awaitNewContent(host, null);
        TestDevice.Response received = host.other.receive();
        assertEquals("text/plain", received.contentType);
        assertEquals("geteilt", new String(received.body, StandardCharsets.UTF_8));

        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File imageFile = new File(host.app.getCacheDir(), "shared.png");
        Files.write(imageFile.toPath(), image);
        Robolectric.buildActivity(IntentActivity.class,
                share(Intent.ACTION_SEND, "image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))).setup();
        // Passing the text's timestamp makes the wait end only when a newer post replaces it.
        awaitNewContent(host, textTimestamp);
        received = host.other.receive();
        // Shared as image/png, it is expected on the server as image/jpeg with its bytes
        // unchanged.
        assertEquals("image/jpeg", received.contentType);
        assertArrayEquals(image, received.body);
    }

    /**
     * Serves the app until the partner sees a timestamp that is not null and not previous, then
     * reads the timestamp again and returns it for the next call.
     */
    private static String awaitNewContent(AppHost host, final String previous) throws Exception {
        final TestDevice other = host.other;
        host.waitUntil("the share is posted", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String timestamp = other.timestamp();
                return timestamp != null && !timestamp.equals(previous);
            }
        });
        return other.timestamp();
    }
}
