/*
 * Holds the app-wide configuration singleton: the device id, this device's RSA private key, the
 * other device's RSA public key, fixed server endpoints and a shared Volley queue. On construction
 * it tries to restore the three values from a private properties file, and reads them only when
 * all three entries are present and non-empty. When no id exists, createDeviceIdIfNull generates
 * one and setUpKeys runs a blocking three-step exchange: post the own public key, poll until the
 * server reports phase two, then fetch the other public key. The static volatile fields are
 * written by Volley callbacks and polled by those loops. The finished values are then written back
 * to the file.
 */
package de.jalderex.kopiermaschine;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ConfigComponent {

    private static final String TAG = ConfigComponent.class.getName();

    /**
     * Lives in the app's private file area through openFileInput and openFileOutput; it holds the
     * id as plain text and both keys as Base64.
     */
    private static final String PROPERTIES_FILE = "kopiermaschine.properties";
    private static final String PROPERTY_NAME_DEVICE_ID = "kopiermaschine_device_id";
    private static final String PROPERTY_NAME_OWN_PRIVATE_KEY = "kopiermaschine_own_private_key";
    private static final String PROPERTY_NAME_OTHER_PUBLIC_KEY = "kopiermaschine_other_public_key";

    /**
     * Sent as the client-id header by every request built here and, through getClientId, by
     * ExchangeContentRunnable.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String NOTIFICATION_CHANNEL_ID = "KOPIERMASCHINE_NOTIFICATION_CHANNEL";
    private static final String NOTIFICATION_CHANNEL_NAME = "kopiermaschine's notification channel";

    /**
     * Read once at class load from the kopiermaschine.server system property, with a fallback
     * default; every endpoint below appends a path to it, so changing the property later has no
     * effect.
     */
    private static final String SERVER_URL = System.getProperty("kopiermaschine.server", "https://sync.example");
    private static final String SERVER_URL_CONTENT = SERVER_URL + "/api/content";
    private static final String SERVER_URL_OTHER_CONTENT = SERVER_URL + "/api/content/other";
    private static final String SERVER_URL_OTHER_CONTENT_TIMESTAMP = SERVER_URL + "/api/content/timestamp/other";
    private static final String SERVER_URL_KEY = SERVER_URL + "/api/key";
    private static final String SERVER_URL_KEY_PHASETWO = SERVER_URL + "/api/key/phasetwo";

    private static ConfigComponent INSTANCE = null;
    /**
     * Creates the instance on the first call only; the activity is used just then, so later
     * callers such as ExchangeContentRunnable can pass null and get the existing instance.
     */
    public static ConfigComponent getInstance(MainActivity activity) {
        if (INSTANCE == null) {
            INSTANCE = new ConfigComponent(activity);
        }
        return INSTANCE;
    }

    /**
     * Null until restored from the file or generated; initFromProperties and createDeviceIdIfNull
     * both return early once it is set, so it marks whether setup has already begun.
     */
    private static String DEVICE_ID = null;
    /**
     * Volatile because these fields and the flags below are set in Volley response callbacks and
     * read by the polling loops in setUpKeys.
     */
    private static volatile PrivateKey OWN_PRIVATE_KEY = null;
    private static volatile PublicKey OTHER_PUBLIC_KEY = null;

    /**
     * Becomes true once the server answers the phase-two check with exactly "1"; it is never
     * reset.
     */
    private static volatile boolean activationPhaseTwo = false;
    /**
     * Shared by both key requests: an error listener sets it, and the waiting loop clears it and
     * queues one new request, so each failure leads to one retry.
     */
    private static volatile boolean keyRequestFailed = false;

    /**
     * One queue, and so one set of dispatcher threads, for every request of the app.
     */
    private final RequestQueue requestQueue;

    public String getDeviceId() {
        return DEVICE_ID;
    }
    public PrivateKey getOwnPrivateKey() {
        return OWN_PRIVATE_KEY;
    }
    public PublicKey getOtherPublicKey() {
        return OTHER_PUBLIC_KEY;
    }

    private ConfigComponent(MainActivity activity) {
        requestQueue = Volley.newRequestQueue(activity);
        initFromProperties(activity);
    }

    /**
     * Opens the properties file, first creating it empty when it does not exist, and loads it.
     * Returns null when the file cannot be created or read; a failed close is only logged and the
     * loaded properties are still returned. A newly created file yields an empty Properties
     * object.
     */
    private Properties readProperties(MainActivity activity) {
        FileInputStream fileInputStream;
        try {
            fileInputStream = activity.openFileInput(PROPERTIES_FILE);
        } catch (FileNotFoundException e) {
            try {
                FileOutputStream newFileOutputStream = activity.openFileOutput(PROPERTIES_FILE, Context.MODE_PRIVATE);
                // Writes nothing; opening and closing the output stream is what creates the empty
                // file, so the second openFileInput finds it.
                newFileOutputStream.write(new byte[0], 0, 0);
                newFileOutputStream.close();
                fileInputStream = activity.openFileInput(PROPERTIES_FILE);
            } catch (IOException io) {
                Log.e(TAG, "Could not create new properties file [" + PROPERTIES_FILE + "]", io);
                return null;
            }
        }
        Properties properties = new Properties();
        try {
            properties.load(fileInputStream);
        } catch (IOException e) {
            Log.e(TAG, "Could not read properties file [" + PROPERTIES_FILE + "]", e);
            return null;
        }
        try {
            fileInputStream.close();
        } catch (IOException ioe) {
            Log.e(TAG, "Could not close properties file input stream", ioe);
        }
        return properties;
    }

    /**
     * Leaves everything untouched when any of the three entries is missing or empty, so DEVICE_ID
     * stays null and createDeviceIdIfNull will run the full setup.
     */
    private void initFromProperties(MainActivity activity) {
        if (DEVICE_ID != null) {
            return;
        }
        Properties properties = readProperties(activity);
        if (properties.getProperty(PROPERTY_NAME_DEVICE_ID) == null
                || properties.getProperty(PROPERTY_NAME_DEVICE_ID).equals("")) {
            return;
        }
        if (properties.getProperty(PROPERTY_NAME_OWN_PRIVATE_KEY) == null
                || properties.getProperty(PROPERTY_NAME_OWN_PRIVATE_KEY).equals("")) {
            return;
        }
        if (properties.getProperty(PROPERTY_NAME_OTHER_PUBLIC_KEY) == null
                || properties.getProperty(PROPERTY_NAME_OTHER_PUBLIC_KEY).equals("")) {
            return;
        }
        // The id is assigned before the keys are decoded, so a decoding failure below leaves the
        // id set and both key fields null.
        DEVICE_ID = properties.getProperty(PROPERTY_NAME_DEVICE_ID);
        try {
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            // The private key is stored as Base64 without line wrapping of its PKCS#8 encoding and
            // the public key of its X.509 encoding, which is what getEncoded produces for RSA keys
            // in setUpKeys.
            OWN_PRIVATE_KEY = rsaKeyFactory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(properties.getProperty(PROPERTY_NAME_OWN_PRIVATE_KEY), Base64.NO_WRAP)));
            OTHER_PUBLIC_KEY = rsaKeyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(properties.getProperty(PROPERTY_NAME_OTHER_PUBLIC_KEY), Base64.NO_WRAP)));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.e(TAG, "Could not read keys from properties file", e);
            return;
        }
        Log.d(TAG, "Using device id from properties file: [" + DEVICE_ID + "]");
    }

    public void createDeviceIdIfNull(MainActivity activity) {
        if (DEVICE_ID != null) {
            return;
        }
        // Turns a random UUID into 32 uppercase hex characters, e.g. 0a1b2c3d-4e5f-… becomes
        // 0A1B2C3D4E5F…; the id is set before the key setup starts, and that setup sends it in
        // every request header.
        DEVICE_ID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        Log.d(TAG, "Using new device id: [" + DEVICE_ID + "]");
        Properties properties = readProperties(activity);
        setUpKeys(activity, properties);
    }

    /**
     * Blocks the calling thread until setup completes; each wait loop sleeps one second per pass
     * and checks a field set by a response callback. An interrupt is only logged and the loop
     * keeps waiting.
     */
    private void setUpKeys(final MainActivity activity, final Properties properties) {
        Log.d(TAG, "Setting up and exchanging keys");
        KeyPairGenerator rsaKeyPairGenerator;
        try {
            rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Could not create keys", e);
            return;
        }
        // A 2048-bit pair; the private half is kept only once the server has accepted the public
        // half, because OWN_PRIVATE_KEY is assigned in the success listener.
        rsaKeyPairGenerator.initialize(2048);
        final KeyPair keyPair = rsaKeyPairGenerator.generateKeyPair();
        requestQueue.add(createSendOwnKeyRequest(keyPair));
        // phase 1: send own public key to cloud, again after a failure
        while (OWN_PRIVATE_KEY == null) {
            if (keyRequestFailed) {
                // Cleared before re-queuing so that a failure of the new request can set it again.
                keyRequestFailed = false;
                requestQueue.add(createSendOwnKeyRequest(keyPair));
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while sending own public key");
            }
        }
        // display deviceId to user, then wait until user activates device
        // and other device indicates to have finished setup
        activity.showDeviceId(DEVICE_ID);
        // Unlike the key loops, this one queues a new check on every pass whether or not the
        // previous one has answered, so several checks can be in flight at once.
        while (! activationPhaseTwo) {
            requestQueue.add(createCheckPhaseTwoRequest());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while waiting for setup on other device");
            }
        }
        activity.hideDeviceId();
        // retrieve other public key from cloud, again after a failure
        requestQueue.add(createRetrieveOtherKeyRequest());
        while (OTHER_PUBLIC_KEY == null) {
            if (keyRequestFailed) {
                keyRequestFailed = false;
                requestQueue.add(createRetrieveOtherKeyRequest());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while retrieving other public key");
            }
        }
        // save properties
        properties.setProperty(PROPERTY_NAME_DEVICE_ID, DEVICE_ID);
        // Encoded the same way initFromProperties decodes it, so the next start restores these
        // values without repeating the exchange.
        properties.setProperty(PROPERTY_NAME_OWN_PRIVATE_KEY, Base64.encodeToString(OWN_PRIVATE_KEY.getEncoded(), Base64.NO_WRAP));
        properties.setProperty(PROPERTY_NAME_OTHER_PUBLIC_KEY, Base64.encodeToString(OTHER_PUBLIC_KEY.getEncoded(), Base64.NO_WRAP));
        // MODE_PRIVATE replaces the file's content, so the whole properties object is written
        // again, including any other entries it held.
        try (FileOutputStream fileOutputStream = activity.openFileOutput(PROPERTIES_FILE, Context.MODE_PRIVATE)) {
            properties.store(fileOutputStream, "");
        } catch (IOException ioe) {
            Log.e(TAG, "Could not write properties file [" + PROPERTIES_FILE + "]", ioe);
        }
    }

    /**
     * POSTs the public key as Base64 plain text to the key endpoint; success stores the matching
     * private key, which ends the first wait loop, and an error sets keyRequestFailed for a retry.
     */
    private StringRequest createSendOwnKeyRequest(final KeyPair keyPair) {
        return new StringRequest(Request.Method.POST, SERVER_URL_KEY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "Sending own public key was successful");
                        OWN_PRIVATE_KEY = keyPair.getPrivate();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Could not send own public key");
                        keyRequestFailed = true;
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("client-id", CLIENT_ID);
                headers.put("device-id", DEVICE_ID);
                headers.put("content-type", "text/plain");
                return headers;
            }

            @Override
            public byte[] getBody() {
                // Base64 output is ASCII, so the platform charset used by getBytes does not change
                // these bytes.
                return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP).getBytes();
            }
        };
    }

    /**
     * GETs the other device's public key from the same endpoint; the body must be Base64 of an
     * X.509 key. A body that fails to parse is only logged, leaving OTHER_PUBLIC_KEY null and
     * keyRequestFailed unset.
     */
    private StringRequest createRetrieveOtherKeyRequest() {
        return new StringRequest(Request.Method.GET, SERVER_URL_KEY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG,  "Retrieving other public key was successful");
                        try {
                            OTHER_PUBLIC_KEY = KeyFactory.getInstance("RSA")
                                .generatePublic(new X509EncodedKeySpec(Base64.decode(response, Base64.NO_WRAP)));
                        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                            Log.e(TAG, "Could not read other public key", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Could not retrieve other public key");
                        keyRequestFailed = true;
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("client-id", CLIENT_ID);
                headers.put("device-id", DEVICE_ID);
                return headers;
            }
        };
    }

    /**
     * Asks whether the other device has finished its part; only the exact body "1" sets
     * activationPhaseTwo, and an error is only logged because setUpKeys queues a fresh check every
     * second.
     */
    private StringRequest createCheckPhaseTwoRequest() {
        return new StringRequest(Request.Method.GET, SERVER_URL_KEY_PHASETWO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,  "Retrieving info about phase two was successful: " + response);
                        if ("1".equals(response)) {
                            activationPhaseTwo = true;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Could not retrieve info about phase two");
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("client-id", CLIENT_ID);
                headers.put("device-id", DEVICE_ID);
                return headers;
            }
        };
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public String getClientId() {
        return CLIENT_ID;
    }

    public String getNotificationChannelId() {
        return NOTIFICATION_CHANNEL_ID;
    }

    public String getNotificationChannelName() {
        return NOTIFICATION_CHANNEL_NAME;
    }

    /**
     * The endpoint ExchangeContentRunnable posts encrypted content to.
     */
    public String getServerUrlContent() {
        return SERVER_URL_CONTENT;
    }

    public String getServerUrlOtherContent() {
        return SERVER_URL_OTHER_CONTENT;
    }

    public String getServerUrlOtherContentTimestamp() {
        return SERVER_URL_OTHER_CONTENT_TIMESTAMP;
    }
}
