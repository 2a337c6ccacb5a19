package de.jalderex.kopiermaschine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClosingTest {

    @Test
    public void closingTheAppStopsTheServiceAndItsClipboardListener() throws Exception {
        final AppHost host = new AppHost();
        host.startPaired();

        host.activity.pause().stop().destroy();
        host.waitUntil("MainService is destroyed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service == null;
            }
        });
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        host.other.post("text/plain", "sent after closing".getBytes(StandardCharsets.UTF_8), host.own.keys.getPublic());
        host.serveFor(2500);
        assertFalse(clipboard.hasPrimaryClip());
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", "copied after closing"));
        host.serveFor(1500);
        assertNull(host.other.timestamp());
    }
}
