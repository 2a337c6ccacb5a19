/*
 * Runs the app through AppHost for a set time and prints to stdout each change a user would
 * notice. That covers the screen text, new toasts, clipboard text and files that appear in
 * Downloads. The pairing is copied from a state directory into the app's files dir before start.
 * Once the app shows "is running ...", it is copied back, so the next run is a later start. Only
 * then are the optional copy, text share and image share from system properties performed, and
 * when the time is up the activity is closed.
 */
package de.jalderex.kopiermaschine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * The start: runs the app on its host, Robolectric, as a user does, for the seconds given (see the
 * README). Not a test; it runs only when named: mvn -q test -Dtest=Launcher ...
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        // The state directory comes from the "state" property and defaults to devices/one, so
        // separate directories act as separate devices.
        File saved = new File(System.getProperty("state", "devices/one"), "kopiermaschine.properties");
        File appFile = new File(host.app.getFilesDir(), "kopiermaschine.properties");
        // The copy must happen before the activity is built, because the app reads this file when
        // it starts.
        if (saved.exists()) {
            Files.copy(saved.toPath(), appFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Set<String> savedFiles = new HashSet<>();
        String screen = "";
        String clip = null;
        int toasts = 0;
        boolean running = false;

        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The "seconds" property is in seconds and defaults to 60, so the run lasts 60,000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            host.serve();
            String action = host.screenText(R.id.actionTextView);
            // trim() removes the trailing space when the device-id view is empty, so only the
            // action text is printed.
            String shown = (action + " " + host.screenText(R.id.deviceIdTextView)).trim();
            if (!shown.equals(screen)) {
                screen = shown;
                System.out.println("screen: " + shown);
            }
            // toasts counts toasts already reported, so each new toast adds one printed line.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            CharSequence text = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null;
            if (text != null && !text.toString().equals(clip)) {
                clip = text.toString();
                System.out.println("clipboard: " + clip);
            }
            File[] files = downloads.listFiles();
            // listFiles() returns null while the Downloads directory does not exist.
            for (File file : files == null ? new File[0] : files) {
                // Set.add is true only for a name not seen before, so each file is printed once.
                if (savedFiles.add(file.getName())) {
                    System.out.println("saved: Downloads/" + file.getName() + " (" + file.length() + " bytes)");
                }
            }
            // running keeps the block below to the first step that shows "is running ...".
            if (!running && action.equals("is running ...")) {
                running = true;
                // the pairing is saved by now: keep it as a device keeps an installed app's data
                saved.getParentFile().mkdirs();
                Files.copy(appFile.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Setting clip to the copied text stops the clipboard check from printing it again
                // as a change.
                clip = System.getProperty("copy");
                if (clip != null) {
                    System.out.println("copying: " + clip);
                    clipboard.setPrimaryClip(ClipData.newPlainText("copy", clip));
                }
                if (System.getProperty("share") != null) {
                    System.out.println("sharing: " + System.getProperty("share"));
                    Robolectric.buildActivity(IntentActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, System.getProperty("share"))).setup();
                }
                if (System.getProperty("image") != null) {
                    File image = new File(System.getProperty("image")).getAbsoluteFile();
                    // The type is guessed from the file extension, for example image/png for a
                    // .png file, and can be null for an unknown extension.
                    String type = URLConnection.guessContentTypeFromName(image.getName());
                    System.out.println("sharing: " + image + " (" + type + ")");
                    Robolectric.buildActivity(IntentActivity.class, new Intent(Intent.ACTION_SEND).setType(type)
                            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup();
                }
            }
            Thread.sleep(50);
        }
        System.out.println("closing kopiermaschine");
        host.activity.pause().stop().destroy();
        // One more step lets the host destroy MainService after the app asks it to stop.
        host.serve();
    }
}
