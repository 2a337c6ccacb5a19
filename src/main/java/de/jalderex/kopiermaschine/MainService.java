/*
 * Foreground service that passes local clipboard text on for exchange and brings server content
 * back onto the device. Each local copy reaches onPrimaryClipChangedListener, which reads the text
 * of the first clip item as UTF-8, rejects text that is too large and hands the bytes to
 * ExchangeContentRunnable on a single-thread executor. In the other direction, a chain of one-shot
 * ContentRequester tasks polls a timestamp about once a second. When the timestamp changes, the
 * chain fetches the content with RetrieveContentRunnable, then puts text on the clipboard or saves
 * images to Downloads. The listener, the timer and lastTimestamp are shared by both paths, and the
 * destroyed flag set in onDestroy ends the chain.
 */
package de.jalderex.kopiermaschine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainService extends Service
{
    private static final String TAG = MainService.class.getName();

    private ConfigComponent configComponent;

    /**
     * Runs exchanges one at a time in the order they were submitted, so quick successive copies
     * are handled one after another.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private Timer timer;
    /**
     * Set when the service is destroyed, so that its poll chain ends with it.
     */
    private volatile boolean destroyed;

    private ClipboardManager clipboardManager;
    /**
     * Timestamp of the content fetched most recently. A poll downloads content only when the
     * server's timestamp differs from this value.
     */
    private volatile String lastTimestamp;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        configComponent = ConfigComponent.getInstance(null);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification =
                new NotificationCompat.Builder(this, configComponent.getNotificationChannelId())
                        .setContentTitle("kopiermaschine")
                        .setContentText("is running and watching your copy actions ...")
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        // The notification is posted and then used for startForeground under the same id, 1, so
        // both calls refer to a single notification. startForeground has to follow a
        // startForegroundService call within the system's time limit.
        startForeground(1, notification);


        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // onStartCommand runs on every start request, so the listener is removed before it is
        // added, which keeps it from being registered twice.
        clipboardManager.removePrimaryClipChangedListener(onPrimaryClipChangedListener);

        clipboardManager.addPrimaryClipChangedListener(onPrimaryClipChangedListener);
        Log.d(TAG, "Clip changed listener added");

        // Starts the poll chain once per instance; each poll schedules the next one itself.
        if (timer == null) {
            timer = new Timer();
            // Only this first step is scheduled here. Every later step is scheduled by the
            // callbacks of the step before it.
            timer.schedule(new ContentRequester(), 1000);
            Log.d(TAG, "Timer for requesting new content started");
        }

        // START_STICKY asks the system to recreate the service after it has been killed. The
        // intent, which may then be null, is not used.
        return START_STICKY;
    }

    /**
     * Called on each clipboard change while the listener is registered. Changes that this service
     * makes itself are kept out by unregistering the listener around setPrimaryClip.
     */
    private ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            Log.d(TAG, "Start to exchange content from clip");

            ClipData clip = clipboardManager.getPrimaryClip();
            // The clip is null when the clipboard is empty or not readable for this app.
            ClipData.Item clipItem = clip == null ? null : clip.getItemAt(0);
            // Only the first item is used. An item that carries no text, such as a bare URI or
            // intent, is skipped.
            if(clipItem == null){
                Log.e(TAG, "No clip item cannot be processed");
                return;
            } else if(clipItem.getText() == null){
                Log.d(TAG, "Clip without text cannot be exchanged");
                return;
            }

            byte[] textBytes;
            try {
                textBytes = clipItem.getText().toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Could not use UTF-8 encoding");
                return;
            }

            // The limit applies to encoded bytes, not characters. For example, 4,000,000
            // characters that each take three bytes in UTF-8 come to 12,000,000 bytes and are
            // refused with a toast, while the same number of ASCII characters passes.
            if(textBytes.length > 10500000){
                Log.w(TAG, "Text content to exchange is too big");
                Toast.makeText(getApplicationContext(),
                        "Too big to handle for kopiermaschine :/", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            Log.d(TAG, "Thread for exchange from clip starting");
            // Passes the bytes, a fixed text/plain type and the application context rather than
            // the service itself.
            singleThreadExecutor.execute(new ExchangeContentRunnable(textBytes, "text/plain", getApplicationContext()));
        }
    };

    /**
     * One poll step: fetch the timestamp, and only if it changed, fetch the content. Every
     * callback path of a live service schedules exactly one next step. The chain ends if
     * RetrieveContentRunnable returns without calling its consumer, as it does when the device id
     * is null, and once the service is destroyed.
     */
    private class ContentRequester extends TimerTask{

        @Override
        public void run() {
            // A step that is already running when onDestroy cancels the timer would otherwise
            // start a new request.
            if (destroyed) {
                return;
            }
            // true requests only the timestamp. The nested consumer issues the content request, so
            // the two requests of one step never overlap.
            new RetrieveContentRunnable(true,
                    new RetrieveResultConsumer() {

                        @Override
                        public void accept(RetrieveContentRunnable.RetrieveResult result) {
                            // Callbacks may still arrive after onDestroy. Calling timer.schedule
                            // on the cancelled Timer would throw IllegalStateException, so they
                            // return here, which ends the chain.
                            if(destroyed){
                                return;
                            }
                            // null means the timestamp request failed, a 404 included. Polling
                            // simply goes on after a second.
                            if(result == null){
                                timer.schedule(new ContentRequester(), 1000);
                                return;
                            }

                            // The timestamp body is compared as a plain string decoded with the
                            // default charset.
                            String timestamp = result.getContent() == null ? null : new String(result.getContent());
                            // no data, no content, just do next timer task
                            if(timestamp == null || timestamp.equals("")) {
                                // Clearing the value means the next non-empty timestamp always
                                // fetches content. For example, T, then empty, then T again gives
                                // two downloads, while T followed by T gives only one.
                                lastTimestamp = null;
                                timer.schedule(new ContentRequester(), 1000);
                            } else if(timestamp.equals(lastTimestamp)){
                                // just do next timer task
                                timer.schedule(new ContentRequester(), 1000);
                            } else {
                                // Set before the content request, so if that request or its
                                // decryption fails, the same content is not fetched again until
                                // the timestamp changes.
                                lastTimestamp = timestamp;
                                // new content is available, get it
                                new RetrieveContentRunnable(false,
                                        new RetrieveResultConsumer() {
                                            @Override
                                            public void accept(RetrieveContentRunnable.RetrieveResult result) {
                                                if(destroyed){
                                                    return;
                                                }
                                                if(result == null){
                                                    timer.schedule(new ContentRequester(), 1000);
                                                    return;
                                                }

                                                // Types are matched by prefix against the
                                                // content-type header of the response, so
                                                // text/plain; charset=utf-8 is handled here. A
                                                // missing header arrives as the string null and
                                                // falls through to the last branch.
                                                if(result.getContentType().startsWith("text/")){
                                                    String receivedContent;
                                                    try {
                                                        receivedContent = new String(result.getContent(), "UTF-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        Log.e(TAG, "Could not use UTF-8 encoding");
                                                        timer.schedule(new ContentRequester(), 1000);
                                                        return;
                                                    }

                                                    ClipData receivedClip = ClipData.newPlainText("kopiermaschine",receivedContent);
                                                    // The listener is detached while writing, so the
                                                    // received text is not handled as a local copy. The
                                                    // 200 ms pause gives the change notification time to
                                                    // pass before the listener is attached again.
                                                    clipboardManager.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
                                                    clipboardManager.setPrimaryClip(receivedClip);
                                                    try {
                                                        Thread.sleep(200);
                                                    } catch (InterruptedException e) {
                                                        Log.w(TAG, "Interrupted while waiting for insertion to clipboard");
                                                    }
                                                    clipboardManager.addPrimaryClipChangedListener(onPrimaryClipChangedListener);

                                                    Log.i(TAG, "Retrieval of ["+result.getContent().length+"] bytes of ["
                                                            +result.getContentType()+"] was successful");
                                                    Toast.makeText(getApplicationContext(),
                                                            "received by kopiermaschine!", Toast.LENGTH_SHORT)
                                                            .show();
                                                } else if(result.getContentType().startsWith("image/")){
                                                    // Every image type is saved under a .jpg name in the
                                                    // public Downloads folder. The millisecond timestamp
                                                    // in the name keeps apart files that are saved at
                                                    // least 1 ms apart.
                                                    File downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_DOWNLOADS);
                                                    File file = new File(downloadsDirectory, "kopiermaschine-"
                                                            +new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS")
                                                                .format(new Date())+".jpg");
                                                    try {
                                                        // The result of createNewFile is ignored. If the
                                                        // file already exists, the stream below overwrites
                                                        // it.
                                                        file.createNewFile();
                                                        try (FileOutputStream out = new FileOutputStream(file)) {
                                                            out.write(result.getContent());
                                                        }
                                                    }catch (IOException e) {
                                                        Log.e(TAG, "Could not save image file");
                                                        // The step reschedules itself here because the
                                                        // return skips the shared schedule call at the end.
                                                        timer.schedule(new ContentRequester(), 1000);
                                                        return;
                                                    }
                                                    Log.i(TAG, "Retrieval of ["+result.getContent().length+"] bytes of ["
                                                            +result.getContentType()+"] was successful");
                                                    Toast.makeText(getApplicationContext(),
                                                            "received & saved by kopiermaschine!", Toast.LENGTH_SHORT)
                                                            .show();
                                                } else {
                                                    // Content of an unknown type is dropped after
                                                    // logging. Because lastTimestamp already holds its
                                                    // timestamp, it is not requested again.
                                                    Log.i(TAG, "Could not handle retrieved content of type ["+result.getContentType()+"]");
                                                }

                                                // The single reschedule point for the text, image
                                                // and unknown-type branches.
                                                timer.schedule(new ContentRequester(), 1000);
                                            }
                                        })
                                        .run();
                            }
                        }
                    }).run();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding returns no interface, so the service is used only through start requests.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Set first, so that callbacks still in flight stop before they reach the cancelled timer.
        destroyed = true;
        if(timer != null){
            timer.cancel();
        }
        // shutdown lets exchanges that are already queued finish, but accepts no new ones.
        singleThreadExecutor.shutdown();
        // Null if onStartCommand never ran for this instance.
        if(clipboardManager != null){
            clipboardManager.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
            Log.d(TAG, "Clip changed listener removed");
        }
        super.onDestroy();
    }
}
