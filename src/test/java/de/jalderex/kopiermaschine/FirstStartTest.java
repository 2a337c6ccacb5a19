/*
 * Follows a first start with no saved pairing. The device id stays hidden while the app's first
 * key upload fails against a port where nothing listens. Once the server is up on that port, the
 * id is shown and "is waiting ..." stays on screen. When a second device sends its key,
 * MainService starts, the id is hidden again, and the properties file holds the id, the partner's
 * public key and a private key matching the public key the server gave out.
 */
package de.jalderex.kopiermaschine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Callable;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * The six views that make up the device-id block; they are all shown or all hidden together.
     */
    private static final int[] DEVICE_ID_VIEWS = { R.id.aboveDeviceIdTextView, R.id.deviceIdTextView,
            R.id.belowDeviceIdTextView, R.id.below2DeviceIdTextView, R.id.below3DeviceIdTextView,
            R.id.below4DeviceIdTextView };

    @Test
    public void showsTheDeviceIdUntilTheOtherDeviceHasSentItsKeyThenSavesThePairing() throws Exception {
        // the sync server comes up only after the app's first call to it has failed
        ServerSocket free = new ServerSocket(0);
        // The port is taken and then freed, so it is known to be free but nothing listens on it
        // until SyncServer.start(port) below.
        int port = free.getLocalPort();
        free.close();
        System.setProperty("kopiermaschine.server", "http://127.0.0.1:" + port);
        AppHost host = new AppHost();
        // The activity is built directly instead of through startPaired, so no properties file
        // exists and the first-start path runs.
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = host.activity.get();
        assertEquals("is starting ...", host.screenText(R.id.actionTextView));
        for (int id : DEVICE_ID_VIEWS) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel must exist right after setup, before any server contact.
        assertNotNull(notifications.getNotificationChannel("KOPIERMASCHINE_NOTIFICATION_CHANNEL"));
        // This wait proves the app tried the unreachable server and logged the failure before the
        // server existed.
        host.awaitLog(ConfigComponent.class, "Could not send own public key");
        SyncServer.start(port);

        host.waitUntil("the device id is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.deviceIdTextView).getVisibility() == View.VISIBLE;
            }
        });
        String deviceId = host.screenText(R.id.deviceIdTextView);
        // 32 characters, the same length as the dashless UUID that TestDevice uses as an id.
        assertEquals(32, deviceId.length());
        // With no partner yet, 2.5 s of serving must leave the app still waiting and the id still
        // visible.
        host.serveFor(2500);
        assertEquals("is waiting ...", host.screenText(R.id.actionTextView));
        for (int id : DEVICE_ID_VIEWS) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        TestDevice other = new TestDevice();
        // The partner's key completes the pairing, and the app should then start MainService,
        // which awaitService waits for.
        other.sendKey();
        host.awaitService();
        assertEquals("is running ...", host.screenText(R.id.actionTextView));
        for (int id : DEVICE_ID_VIEWS) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        Properties saved = new Properties();
        FileInputStream in = activity.openFileInput("kopiermaschine.properties");
        saved.load(in);
        in.close();
        assertEquals(deviceId, saved.getProperty("kopiermaschine_device_id"));
        // The saved value must be standard Base64 with no line breaks of the partner's
        // X.509-encoded key.
        assertEquals(Base64.getEncoder().encodeToString(other.keys.getPublic().getEncoded()),
                saved.getProperty("kopiermaschine_other_public_key"));
        // the saved private key belongs to the public key that the other device got
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        // The saved private key is PKCS#8 DER in Base64.
        RSAPrivateKey ownPrivateKey = (RSAPrivateKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(saved.getProperty("kopiermaschine_own_private_key"))));
        RSAPublicKey sentPublicKey = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(other.call("GET", "/api/key", null, null).body)));
        // An RSA private key and public key from the same pair share their modulus, so equal
        // moduli show the saved private key matches the key that was sent.
        assertEquals(sentPublicKey.getModulus(), ownPrivateKey.getModulus());
        // pairing and polling share one request queue and its four network threads
        int networkThreads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) {
                networkThreads++;
            }
        }
        // Four is Volley's default network thread count, so a second request queue would show up
        // as eight.
        assertEquals(4, networkThreads);
    }
}
