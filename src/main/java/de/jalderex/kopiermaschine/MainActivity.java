/*
 * Sets up the main screen and starts MainService, which keeps the clipboard in step with the
 * server. onCreate binds the status and device-id views, asks for storage write permission and
 * registers the notification channel on Android 8 and later. It then schedules
 * InitializationCompleter to run one second later on a Timer thread. That task makes sure a device
 * id exists, shows the running state and restarts MainService, in foreground mode where required.
 * The show and hide methods can be called from any thread because they post their view changes
 * through runOnUiThread.
 */
package de.jalderex.kopiermaschine;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = MainActivity.class.getName();

    private TextView actionTextView;
    /**
     * The views from here through below4DeviceIdTextView are shown and hidden together, around the
     * device id, by showDeviceId and hideDeviceId.
     */
    private TextView aboveDeviceIdTextView;
    private TextView deviceIdTextView;
    private TextView belowDeviceIdTextView;
    private TextView below2DeviceIdTextView;
    private TextView below3DeviceIdTextView;
    private TextView below4DeviceIdTextView;

    /**
     * Holds the one-shot startup task and is kept so that onDestroy can cancel it if the activity
     * closes within the first second.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionTextView = findViewById(R.id.actionTextView);
        aboveDeviceIdTextView = findViewById(R.id.aboveDeviceIdTextView);
        deviceIdTextView = findViewById(R.id.deviceIdTextView);
        belowDeviceIdTextView = findViewById(R.id.belowDeviceIdTextView);
        below2DeviceIdTextView = findViewById(R.id.below2DeviceIdTextView);
        below3DeviceIdTextView = findViewById(R.id.below3DeviceIdTextView);
        below4DeviceIdTextView = findViewById(R.id.below4DeviceIdTextView);

        // The permission request is asynchronous, with request code 1, and startup goes on without
        // waiting for the answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        ConfigComponent configComponent = ConfigComponent.getInstance(this);
        // Notification channels exist only from API 26. Creating one again with the same id on a
        // later onCreate updates that channel rather than adding a second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(configComponent.getNotificationChannelId(),
                    configComponent.getNotificationChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(configComponent.getNotificationChannelName());
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        timer = new Timer();
        // Runs once after 1000 ms on the Timer's own thread, not on the UI thread.
        timer.schedule(new InitializationCompleter(this, configComponent), 1000);
    }


    /**
     * Reveals the id rows and sets the status to waiting. The view work is posted to the UI thread
     * because callers may be on a background thread, such as the Timer's.
     */
    protected void showDeviceId(String deviceId){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceIdTextView.setText(deviceId);
                actionTextView.setText("is waiting ...");
                aboveDeviceIdTextView.setVisibility(View.VISIBLE);
                deviceIdTextView.setVisibility(View.VISIBLE);
                belowDeviceIdTextView.setVisibility(View.VISIBLE);
                below2DeviceIdTextView.setVisibility(View.VISIBLE);
                below3DeviceIdTextView.setVisibility(View.VISIBLE);
                below4DeviceIdTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The reverse of showDeviceId: clears the id, sets the status to starting and hides the same
     * six views, again through the UI thread.
     */
    protected void hideDeviceId(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceIdTextView.setText("");
                actionTextView.setText("is starting ...");
                aboveDeviceIdTextView.setVisibility(View.INVISIBLE);
                deviceIdTextView.setVisibility(View.INVISIBLE);
                belowDeviceIdTextView.setVisibility(View.INVISIBLE);
                below2DeviceIdTextView.setVisibility(View.INVISIBLE);
                below3DeviceIdTextView.setVisibility(View.INVISIBLE);
                below4DeviceIdTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    protected void showStateRunning(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionTextView.setText("is running ...");
            }
        });
    }


    /**
     * Startup step run on the Timer thread: it ensures a device id, updates the status and then
     * restarts MainService.
     */
    private class InitializationCompleter extends TimerTask{

        private MainActivity mainActivity;
        private ConfigComponent configComponent;

        public InitializationCompleter(MainActivity mainActivity, ConfigComponent configComponent){
            this.mainActivity = mainActivity;
            this.configComponent = configComponent;
        }

        @Override
        public void run() {
            if(configComponent.getDeviceId() == null){
                configComponent.createDeviceIdIfNull(mainActivity);
            }

            Log.d(TAG, "Starting kopiermaschine's main service");
            mainActivity.showStateRunning();

            // Stopping first means a service that is already running is shut down and started
            // anew, rather than only receiving another start command.
            stopService(new Intent(mainActivity, MainService.class));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // From API 26 the service must be started this way, and it must call
                // startForeground soon afterwards, which MainService.onStartCommand does.
                startForegroundService(new Intent(mainActivity, MainService.class));
            } else {
                startService(new Intent(mainActivity, MainService.class));
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Closing the activity also stops clipboard syncing, and a startup that has not run yet.
        timer.cancel();
        Log.d(TAG, "Stopping kopiermaschine's main service");
        stopService(new Intent(this, MainService.class));
        super.onDestroy();
    }

}
