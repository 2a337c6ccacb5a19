/*
 * Acts as a device by calling the sync server over HTTP with its own random id and its own
 * 2048-bit RSA key pair. call() is the only transport, and it sends the id in a header on every
 * request. sendKey and phaseTwo belong to pairing, while timestamp, post and receive exchange
 * content. post builds a hybrid message: the data is AES-encrypted with a key from PBKDF2, and
 * that key's passphrase, salt and IV are RSA-encrypted for the partner. receive reverses this, and
 * both use the same aesKey derivation.
 */
package de.jalderex.kopiermaschine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A device played by a test through the sync server's HTTP calls, as that device's app makes them:
 * the other device of a pairing, or this device as an earlier first start left it.
 */
class TestDevice {

    /**
     * 32 uppercase hexadecimal characters, a random UUID with its four dashes removed.
     */
    final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    final KeyPair keys;

    TestDevice() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    static class Response {
        int status;
        String contentType;
        byte[] body;
    }

    /**
     * The base URL is read again on each call, so it follows whatever server AppHost or the test
     * set.
     */
    Response call(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("kopiermaschine.server") + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("client-id", "YOUR_CLIENT_ID");
        connection.setRequestProperty("device-id", id);
        // Content-type and a request body are sent only when body is not null; GET calls pass
        // null.
        if (body != null) {
            connection.setRequestProperty("content-type", contentType);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.contentType = connection.getContentType();
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read instead; it can be null, which the check below handles.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        response.body = bytes.toByteArray();
        return response;
    }

    void sendKey() throws Exception {
        // The body is the X.509 DER public key in standard Base64.
        call("POST", "/api/key", "text/plain",
                Base64.getEncoder().encode(keys.getPublic().getEncoded()));
    }

    String phaseTwo() throws Exception {
        return new String(call("GET", "/api/key/phasetwo", null, null).body, StandardCharsets.UTF_8);
    }

    /** The timestamp of the partner's latest content, null while there is none. */
    String timestamp() throws Exception {
        Response response = call("GET", "/api/content/timestamp/other", null, null);
        // 404 is read as "no content yet"; any other status returns the body as text.
        return response.status == 404 ? null : new String(response.body, StandardCharsets.UTF_8);
    }

    /** Posts data encrypted for the partner's public key, as ExchangeContentRunnable does. */
    void post(String contentType, byte[] data, PublicKey partnerKey) throws Exception {
        // The random passphrase is 32 hex characters.
        String passphrase = UUID.randomUUID().toString().replace("-", "");
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        // 16 bytes is the AES block size, which CBC requires for its IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey(passphrase, salt), new IvParameterSpec(iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, partnerKey);
        Base64.Encoder base64 = Base64.getEncoder();
        // For example, 32 + 1 + 12 + 1 + 24 = 70 bytes (8 bytes in Base64 is 12 characters, 16
        // bytes is 24). That fits under the 245-byte limit of PKCS#1 v1.5 with a 2048-bit key.
        String keyDescriptor = passphrase + "|" + base64.encodeToString(salt) + "|" + base64.encodeToString(iv);
        // Base64 never contains '|', so the separator splits the body safely into the RSA part and
        // the AES part.
        String body = base64.encodeToString(rsa.doFinal(keyDescriptor.getBytes(StandardCharsets.UTF_8)))
                + "|" + base64.encodeToString(aes.doFinal(data));
        call("POST", "/api/content", contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Fetches the partner's latest content and decrypts it with this device's private key. */
    Response receive() throws Exception {
        Response response = call("GET", "/api/content/other", null, null);
        // parts[0] is the RSA-encrypted key descriptor and parts[1] is the AES ciphertext.
        String[] parts = new String(response.body, StandardCharsets.UTF_8).split("\\|");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // The descriptor splits into passphrase, Base64 salt and Base64 IV, in the order post
        // wrote them.
        String[] keyDescriptor = new String(rsa.doFinal(Base64.getDecoder().decode(parts[0])),
                StandardCharsets.UTF_8).split("\\|");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, aesKey(keyDescriptor[0], Base64.getDecoder().decode(keyDescriptor[1])),
                new IvParameterSpec(Base64.getDecoder().decode(keyDescriptor[2])));
        // The decrypted plaintext replaces the raw body; status and contentType stay as the server
        // sent them.
        response.body = aes.doFinal(Base64.getDecoder().decode(parts[1]));
        return response;
    }

    private static SecretKeySpec aesKey(String passphrase, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA1 and 8192 iterations gives 256 bits, so the key is AES-256; both
        // sides must use the same count and length.
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, 8192, 256))
                .getEncoded(), "AES");
    }
}
