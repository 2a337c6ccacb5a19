/*
 * Fetches either a content timestamp or encrypted content from the server with one Volley GET
 * request and passes the outcome to a RetrieveResultConsumer. StringWithContentTypeRequest joins
 * the content-type header and the body into one string with /////, and onResponse splits them
 * again. For content, the body holds an RSA-encrypted key descriptor followed by AES ciphertext.
 * The descriptor yields a passphrase, salt and IV, from which PBKDF2 derives the AES key. The
 * consumer receives null on a network error or a failed decryption, and it is not called at all
 * when the device id is null.
 */
package de.jalderex.kopiermaschine;

import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RetrieveContentRunnable implements Runnable
{
    private static final String TAG = RetrieveContentRunnable.class.getName();

    private ConfigComponent configComponent;
    private RetrieveResultConsumer consumer;
    /**
     * true asks only for the timestamp, which is returned without decryption. false asks for the
     * content and decrypts it.
     */
    private boolean onlyTimestamp;

    public RetrieveContentRunnable(boolean onlyTimestamp, RetrieveResultConsumer consumer)
    {
        this.onlyTimestamp = onlyTimestamp;
        this.consumer = consumer;
    }

    @Override
    public void run()
    {
        // device id null cannot be send to server and hence cannot be identified
        configComponent = ConfigComponent.getInstance(null);
        // Returning here skips the consumer, so a caller that waits for it, such as the
        // MainService poll chain, stops.
        if (configComponent.getDeviceId() == null)
        {
            Log.e(TAG, "Device id is null, cannot continue to retrieve content"+(onlyTimestamp ? " timestamp" : ""));
            return;
        }

        RequestQueue requestQueue = configComponent.getRequestQueue();
        StringWithContentTypeRequest stringRequest =
                new StringWithContentTypeRequest(
                        Request.Method.GET,
                        onlyTimestamp ? configComponent.getServerUrlOtherContentTimestamp() : configComponent.getServerUrlOtherContent(),
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                // Splits at the first /////. For example, header text/plain with
                                // body abc arrives as text/plain/////abc, which gives index 10,
                                // type text/plain and content abc.
                                int indexOfSeparator = response.indexOf("/////");
                                String contentType = response.substring(0, indexOfSeparator);
                                String encryptedContent = response.substring(indexOfSeparator + 5);

                                if (!onlyTimestamp) {
                                    Log.d(TAG, "Content retrieval successful");
                                }
                                RetrieveResult result = null;
                                if(onlyTimestamp) {
                                    // The timestamp body is not encrypted and is passed on as
                                    // bytes in the default charset.
                                    byte[] resultBytes = encryptedContent.getBytes();
                                    result = new RetrieveResult(contentType, resultBytes);
                                } else {
                                    // The content body is base64 of the RSA-encrypted descriptor,
                                    // then |, then base64 of the AES ciphertext. The first |
                                    // separates them without ambiguity because | is not a base64
                                    // character.
                                    byte[] encryptedKey = Base64.decode(
                                            encryptedContent.substring(0, encryptedContent.indexOf("|")),
                                            Base64.NO_WRAP);
                                    byte[] remainingContent = Base64.decode(encryptedContent.substring(encryptedContent.indexOf("|")+1), Base64.NO_WRAP);

                                    // decrypt remaining content with given key descriptor,
                                    // which has been encrypted for our own private key
                                    try
                                    {
                                        Cipher decRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                        decRsa.init(Cipher.DECRYPT_MODE, configComponent.getOwnPrivateKey());

                                        // key descriptor: passphrase|salt|iv
                                        String keyDescriptor = new String(decRsa.doFinal(encryptedKey));
                                        String passphrase = keyDescriptor.substring(0, keyDescriptor.indexOf("|"));
                                        byte[] salt = Base64.decode(keyDescriptor.substring(keyDescriptor.indexOf("|")+1,
                                                keyDescriptor.lastIndexOf("|")), Base64.NO_WRAP);
                                        byte[] iv = Base64.decode(keyDescriptor.substring(keyDescriptor.lastIndexOf("|")+1), Base64.NO_WRAP);

                                        // PBKDF2 with HMAC-SHA1, 8192 iterations and a 256-bit
                                        // output gives an AES-256 key. The sender has to use the
                                        // same parameters, or the ciphertext will not decrypt.
                                        SecretKey secretKey =
                                                new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                                                        .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, 8192, 256))
                                                        .getEncoded(), "AES");

                                        Cipher decAes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                                        // CBC needs a 16-byte IV. Any other length raises
                                        // InvalidAlgorithmParameterException, which is caught
                                        // below.
                                        decAes.init(Cipher.DECRYPT_MODE,secretKey, new IvParameterSpec(iv));

                                        byte[] resultBytes = decAes.doFinal(remainingContent);
                                        result = new RetrieveResult(contentType, resultBytes);
                                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                                            | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException
                                            | InvalidAlgorithmParameterException e) {
                                        // result stays null, so the consumer still runs and
                                        // receives null, just as it does on a network error.
                                        Log.e(TAG, "Could not decrypt retrieved content - "+e.getClass().getName());
                                    }
                                }

                                consumer.accept(result);
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // a 404 is not logged as an error
                                if(error.networkResponse == null || error.networkResponse.statusCode != 404){
                                    Log.e(TAG, "Content"+(onlyTimestamp ? " timestamp" : "")+" retrieval failed: ["+error.getMessage()+"]");
                                }
                                // Every failure, 404 included, reaches the consumer as null, so
                                // callers treat missing content and errors alike.
                                consumer.accept(null);
                            }
                        }
                )
                {
                    @Override
                    public Map<String, String> getHeaders()
                    {
                        Map<String,String> headers = new HashMap<String,String>();
                        // Both ids are sent as headers with every request, and the map is rebuilt
                        // each time Volley asks for it.
                        headers.put("client-id",configComponent.getClientId());
                        // map device id to headers
                        headers.put("device-id",configComponent.getDeviceId());
                        return headers;
                    }
                };

        if(!onlyTimestamp) {
            Log.d(TAG, "Sending request to retrieve content");
        }
        requestQueue.add(stringRequest);
    }


    /**
     * Keeps the content-type header, which a plain StringRequest drops, by putting it in front of
     * the body.
     */
    private class StringWithContentTypeRequest extends StringRequest {

        public StringWithContentTypeRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener,errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {

            // Decodes the body with the platform default charset instead of the header's charset.
            // A missing header becomes the text null in front of the separator.
            String dataAsString = new String(response.data);
            String contentTypeHeader = response.headers.get("content-type");

            // Cache headers are still parsed, so Volley's caching rules apply to the response.
            return Response.success(contentTypeHeader + "/////" + dataAsString, HttpHeaderParser.parseCacheHeaders(response));
        }

    }

    /**
     * Pair of content type and bytes handed to the consumer. For a timestamp request, the bytes
     * are the timestamp text.
     */
    public class RetrieveResult {
        private final String contentType;
        private final byte[] content;

        public RetrieveResult(String contentType, byte[] content) {
            this.contentType = contentType;
            this.content = content;
        }


        public String getContentType() {
            return contentType;
        }

        public byte[] getContent() {
            return content;
        }
    }
}
