/*
 * Encrypts one piece of shared content and posts it to the server's content endpoint through the
 * shared Volley queue. run only builds and queues the request; the encryption happens when Volley
 * asks for the body. The data is encrypted with AES-CBC under a key derived by PBKDF2 from a
 * random password and salt, and that password, the salt and the IV are then encrypted with the
 * other device's RSA public key. Both success and failure are reported to the user with a toast.
 */
package de.jalderex.kopiermaschine;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ExchangeContentRunnable implements Runnable {

    private static final String TAG = ExchangeContentRunnable.class.getName();

    private final byte[] dataToExchange;
    private final String contentTypeToExchange;
    /**
     * Used only for the toasts; IntentActivity passes the application context, which outlives the
     * activity that has already finished.
     */
    private final Context context;

    public ExchangeContentRunnable(byte[] dataToExchange, String contentTypeToExchange, Context context) {
        this.dataToExchange = dataToExchange;
        this.contentTypeToExchange = contentTypeToExchange;
        this.context = context;
    }

    @Override
    public void run() {
        // getInstance uses its argument only when no instance exists yet, so null is enough to
        // fetch the shared one.
        final ConfigComponent configComponent = ConfigComponent.getInstance(null);
        // The device id is needed for the device-id header.
        if (configComponent.getDeviceId() == null) {
            Log.e(TAG, "Device id is null, cannot continue to exchange content");
            return;
        }
        RequestQueue requestQueue = configComponent.getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, configComponent.getServerUrlContent(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG,  "Exchanging [" + dataToExchange.length + "] bytes of [" + contentTypeToExchange + "] was successful");
                        Toast.makeText(context, "copied by kopiermaschine!", Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Exchanging [" + dataToExchange.length + "] bytes of [" + contentTypeToExchange + "] failed: [" + error.getMessage() + "]");
                        Toast.makeText(context, "kopiermaschine has failed :/", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("client-id", configComponent.getClientId());
                headers.put("device-id", configComponent.getDeviceId());
                headers.put("content-type", contentTypeToExchange);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body;
                try {
                    // 32 hex characters from a random UUID, used only as the PBKDF2 password.
                    String randomPW = UUID.randomUUID().toString().replaceAll("-", "");
                    byte[] randomSalt = new byte[8];
                    new SecureRandom().nextBytes(randomSalt);
                    // 8192 iterations and a 256-bit output, so the derived AES key is 256 bits.
                    KeySpec keySpec = new PBEKeySpec(randomPW.toCharArray(), randomSalt, 8192, 256);
                    SecretKeyFactory pbkdf2KeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                    SecretKeySpec aesSecretKeySpec = new SecretKeySpec(pbkdf2KeyFactory.generateSecret(keySpec).getEncoded(), "AES");
                    Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aesCipher.init(Cipher.ENCRYPT_MODE, aesSecretKeySpec);
                    // No IV was given to init, so the cipher generates one; it is read back so it
                    // can travel with the password and salt.
                    byte[] randomIv = aesCipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
                    byte[] encryptedData = aesCipher.doFinal(dataToExchange);
                    // Joined with "|", which neither hex nor Base64 contains, so the parts can be
                    // split apart again. Size: 32 + 1 + 12 (8-byte salt) + 1 + 24 (16-byte IV) =
                    // 70 bytes, well under the 245 bytes PKCS#1 padding allows with a 2048-bit
                    // key.
                    String dataToBeEncryptedWithRsa = randomPW + "|" + Base64.encodeToString(randomSalt, Base64.NO_WRAP) + "|" + Base64.encodeToString(randomIv, Base64.NO_WRAP);
                    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsaCipher.init(Cipher.ENCRYPT_MODE, configComponent.getOtherPublicKey());
                    String encryptedRsaString = Base64.encodeToString(rsaCipher.doFinal(dataToBeEncryptedWithRsa.getBytes()), Base64.NO_WRAP);
                    // Body layout: Base64 of the RSA block, "|", Base64 of the AES ciphertext,
                    // sent as ASCII bytes.
                    String base64EncryptedData = encryptedRsaString + "|" + Base64.encodeToString(encryptedData, Base64.NO_WRAP);
                    body = base64EncryptedData.getBytes();
                } catch (NoSuchAlgorithmException | NoSuchPaddingException
                        | InvalidKeyException | BadPaddingException | IllegalBlockSizeException
                        | InvalidKeySpecException | InvalidParameterSpecException e) {
                    Log.e(TAG, "Could not create encrypted data to exchange", e);
                    // Volley hands this to the error listener: no empty body is posted, the failure is shown.
                    throw new AuthFailureError("Could not create encrypted data to exchange", e);
                }
                return body;
            }
        };
        // Add the request to the RequestQueue.
        Log.d(TAG, "Sending request to exchange content");
        requestQueue.add(stringRequest);
    }
}
