/*
 * Accepts ACTION_SEND shares of text or images, turns the content into bytes under a size cap,
 * hands them to an ExchangeContentRunnable on a single background thread and then finishes at
 * once. Text is sent as UTF-8 labelled text/plain; any image type is read fully from its content
 * URI and labelled image/jpeg. Other actions, other types and missing extras are logged and
 * dropped without telling the user, while oversize content shows a toast.
 */
package de.jalderex.kopiermaschine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntentActivity extends AppCompatActivity {

    private static final String TAG = IntentActivity.class.getName();

    /**
     * A single worker thread, so shares that arrive through onNewIntent are processed one after
     * another, not in parallel.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent);
        Intent intent = getIntent();
        exchangeContentFromIntent(intent);
        // The activity closes right after queuing the work; the upload carries on in the executor
        // thread.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        exchangeContentFromIntent(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A task already handed over still runs; then the worker thread ends.
        singleThreadExecutor.shutdown();
        super.onDestroy();
    }

    private void exchangeContentFromIntent(Intent intent) {
        Log.d(TAG, "Start to exchange content from intent");
        String action = intent.getAction();
        String type = intent.getType();
        byte[] bytesToExchange;
        String contentTypeToExchange;
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                if (intent.getStringExtra(Intent.EXTRA_TEXT) == null) {
                    Log.e(TAG, "Text intent without text content, cannot be processed");
                    return;
                }
                try {
                    // Java platforms must support UTF-8, so the catch below is not expected to
                    // run.
                    bytesToExchange = intent.getStringExtra(Intent.EXTRA_TEXT).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Could not use UTF-8 encoding");
                    return;
                }
                // Checked after UTF-8 encoding, so characters that take several bytes count once
                // per byte toward the 10,500,000-byte cap.
                if (bytesToExchange.length > 10_500_000) { // limit to around 10MB
                    Log.w(TAG, "Text content to exchange is too big");
                    Toast.makeText(getApplicationContext(), "Too big to handle for kopiermaschine :/", Toast.LENGTH_SHORT).show();
                    return;
                }
                contentTypeToExchange = "text/plain";
            }
            else if (type.startsWith("image/")) {
                if (intent.getParcelableExtra(Intent.EXTRA_STREAM) == null) {
                    Log.e(TAG, "Image intent without stream content, cannot be processed");
                    return;
                }
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                try {
                    bytesToExchange = imageUriToBytes(imageUri);
                    contentTypeToExchange = "image/jpeg";
                } catch (IOException e) {
                    Log.e(TAG, "Could not get bytes from image uri", e);
                    return;
                } catch (ContentTooBigException e) {
                    Log.w(TAG, "Image content to exchange is too big", e);
                    Toast.makeText(getApplicationContext(), "Too big to handle for kopiermaschine :/", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else {
                Log.d(TAG, "Content with content type [" + type + "] cannot be exchanged");
                return;
            }
        }
        else {
            Log.d(TAG, "Cannot work with intent with action [" + (action != null ? action : "null")
                    + "] and type [" + (type != null ? type : "null") + "]");
            return;
        }
        Log.d(TAG, "Thread for exchange from intent starting");
        // The application context is passed because this activity finishes right after this call.
        singleThreadExecutor.execute(new ExchangeContentRunnable(bytesToExchange, contentTypeToExchange, getApplicationContext()));
    }

    /**
     * Copies the stream in reads of up to 1050 bytes and throws ContentTooBigException once more
     * than 10,000 reads have been made; with full buffers that is 10,001 × 1050 ≈ 10.5 MB,
     * matching the text cap. The limit counts reads, not bytes.
     */
    private byte[] imageUriToBytes(Uri imageUri) throws IOException, ContentTooBigException {
        // try-with-resources closes the input stream on every path, including when the size
        // exception is thrown.
        try (InputStream imageInputStream = getContentResolver().openInputStream(imageUri)) {
            ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1050];
            int readBytes;
            int readCounter = 0;
            final int maxReads = 10_000; // limit to around 10MB
            while ((readBytes = imageInputStream.read(byteBuffer)) != -1) {
                imageOutputStream.write(byteBuffer, 0, readBytes);
                readCounter++;
                if (readCounter > maxReads) {
                    imageOutputStream.close();
                    throw new ContentTooBigException("content is too big to exchange");
                }
            }
            byte[] imageBytes = imageOutputStream.toByteArray();
            imageOutputStream.close();
            return imageBytes;
        }
    }
}
