package de.jalderex.kopiermaschine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import server.SyncServer;

/**
 * What Android does for the app, done through Robolectric for the tests and the start: MainActivity
 * started as the launcher icon does, MainService started and destroyed as the app asks, and the
 * main looper run while waiting.
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<MainService> service;
    TestDevice own;
    TestDevice other;

    /** Points the app at the sync server replacement, started here unless kopiermaschine.server names one. */
    static void startServer() throws Exception {
        if (System.getProperty("kopiermaschine.server") == null) {
            HttpServer server = SyncServer.start(0);
            System.setProperty("kopiermaschine.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    /** Starts the app with the pairing that an earlier first start saved, until MainService runs. */
    void startPaired() throws Exception {
        startServer();
        own = new TestDevice();
        other = new TestDevice();
        own.sendKey();
        other.sendKey();
        Properties properties = new Properties();
        properties.setProperty("kopiermaschine_device_id", own.id);
        properties.setProperty("kopiermaschine_own_private_key",
                Base64.encodeToString(own.keys.getPrivate().getEncoded(), Base64.NO_WRAP));
        properties.setProperty("kopiermaschine_other_public_key",
                Base64.encodeToString(other.keys.getPublic().getEncoded(), Base64.NO_WRAP));
        FileOutputStream out = app.openFileOutput("kopiermaschine.properties", Context.MODE_PRIVATE);
        properties.store(out, "");
        out.close();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        awaitService();
    }

    void awaitService() throws Exception {
        waitUntil("MainService runs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service != null;
            }
        });
    }

    /** One step of the host: runs the main looper, then stops and starts MainService as the app asked. */
    void serve() {
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        }
    }

    void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            serve();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    void awaitLog(final Class<?> tag, final String text) throws Exception {
        waitUntil("the log says " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag.getName())) {
                    if (item.msg.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    void serveFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            serve();
            Thread.sleep(50);
        }
    }

    String screenText(int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }
}
