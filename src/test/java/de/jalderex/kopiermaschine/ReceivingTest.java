/*
 * Plays the partner posting content to a paired app and checks what the app does with each post.
 * It skips content it cannot decrypt and logs a type it cannot handle. It puts text on the
 * clipboard, and it saves a JPEG once into Downloads as kopiermaschine-*.jpg with the same bytes.
 * It never posts the received text back.
 */
package de.jalderex.kopiermaschine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {

    @Test
    public void contentFromTheOtherDeviceArrivesOnALaterPoll() throws Exception {
        final AppHost host = new AppHost();
        host.startPaired();
        final ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // content that can't be decrypted, and a type the app can't handle, are passed over
        host.other.post("text/plain", new byte[] { 1, 2, 3 }, host.other.keys.getPublic());
        host.awaitLog(RetrieveContentRunnable.class, "Could not decrypt");
        // This one decrypts, but its type is application/pdf, which should only be logged by
        // MainService.
        host.other.post("application/pdf", new byte[] { 1, 2, 3 }, host.own.keys.getPublic());
        host.awaitLog(MainService.class, "[application/pdf]");

        host.other.post("text/plain", "Hallo von drüben".getBytes(StandardCharsets.UTF_8), host.own.keys.getPublic());
        host.waitUntil("the text is on the clipboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clipboard.hasPrimaryClip()
                        && "Hallo von drüben".equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
            }
        });
        assertEquals("received by kopiermaschine!", ShadowToast.getTextOfLatestToast());

        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) {
            // (byte)(i * 31) wraps the value, for example i = 9 gives 279, stored as 23, so the
            // data is not all one value.
            image[i] = (byte) (i * 31);
        }
        host.other.post("image/jpeg", image, host.own.keys.getPublic());
        host.waitUntil("the image is saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                File[] files = downloads.listFiles();
                return files != null && files.length > 0;
            }
        });
        assertEquals("received & saved by kopiermaschine!", ShadowToast.getTextOfLatestToast());

        // More polls pass here; the same timestamp must not lead to a second saved file.
        host.serveFor(2500);
        // fetched once under its timestamp, and the received text is not posted back
        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("kopiermaschine-.*\\.jpg"));
        assertArrayEquals(image, Files.readAllBytes(files[0].toPath()));
        // A null timestamp means this device has posted nothing, including the text it received.
        assertNull(host.other.timestamp());
    }
}
