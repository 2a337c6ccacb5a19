/*
 * Checks that closing MainActivity ends MainService along with its clipboard listener and polling.
 * First it shows both directions working: a local copy reaches the sync server, and a text posted
 * by the partner lands on the clipboard. Then it closes the activity and waits for the host to
 * destroy the service. After that, a new partner post and a new local copy must have no effect.
 * Finally, every non-daemon thread started during the test must belong to the Volley request
 * queue.
 */
package de.jalderex.kopiermaschine;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClosingTest {

    @Test
    public void closingTheAppStopsTheServiceAndItsClipboardListener() throws Exception {
        // The server starts before the thread snapshot, so its threads count as already there; the
        // call inside startPaired then does nothing because the property is set.
        AppHost.startServer();
        // Threads alive now are left out of the final check, so only threads the app started can
        // fail it.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        final AppHost host = new AppHost();
        host.startPaired();
        // a copy sent and a text received before closing
        final ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", "copied before closing"));
        host.waitUntil("the copy is posted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "copied by kopiermaschine!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // This is the timestamp of this device's latest post as the partner sees it; it must still
        // be the same after closing.
        String posted = host.other.timestamp();
        // Encrypted with this device's public key, so the app can decrypt it.
        host.other.post("text/plain", "received before closing".getBytes(StandardCharsets.UTF_8), host.own.keys.getPublic());
        host.waitUntil("the text is on the clipboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "received before closing".equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
            }
        });

        // serve() destroys MainService and sets host.service to null once the app has asked for it
        // to stop.
        host.activity.pause().stop().destroy();
        host.waitUntil("MainService is destroyed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service == null;
            }
        });
        host.other.post("text/plain", "sent after closing".getBytes(StandardCharsets.UTF_8), host.own.keys.getPublic());
        // For 2.5 s any post received after closing would have to replace the clipboard; the
        // assertion below shows it did not.
        host.serveFor(2500);
        assertEquals("received before closing", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", "copied after closing"));
        host.serveFor(1500);
        assertEquals(posted, host.other.timestamp());

        // no timer or worker thread outlives closing, only the threads of the app's one request queue
        List<String> left = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                // Threads are matched by their class simple name, not by their thread name.
                left.add(thread.getClass().getSimpleName());
            }
        }
        // Sorting makes the check independent of map order; "CacheDispatcher" sorts before the
        // four "NetworkDispatcher" entries.
        Collections.sort(left);
        assertEquals(Arrays.asList("CacheDispatcher", "NetworkDispatcher", "NetworkDispatcher",
                "NetworkDispatcher", "NetworkDispatcher"), left);
    }
}
