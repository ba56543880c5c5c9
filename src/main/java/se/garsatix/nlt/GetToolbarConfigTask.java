/*
 * Fetches the first URL given to execute on a background thread, reading the whole body into
 * memory, then writes it over the named file in the app's files directory on the main thread. Any
 * answer other than 200, and any exception, yields null, which is logged and leaves the file
 * untouched. The protected constructor lets a subclass pick another file name.
 */
package se.garsatix.nlt;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the remote toolbar config and saves it as the one the next start builds its tabs from.
 * A failed download leaves the saved file as it was.
 */
public class GetToolbarConfigTask extends AsyncTask<String, Void, byte[]> {

    private static final String TAG = "GetConfigTask";

    private final Context context;
    private final String fileName;

    public GetToolbarConfigTask(Context context) {
        this(context, "toolbar_config.json");
    }

    protected GetToolbarConfigTask(Context context, String fileName) {
        // Keeps the application context, so the task does not hold on to whatever activity started
        // it.
        this.context = context.getApplicationContext();
        this.fileName = fileName;
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Connecting and reading each give up after 10 seconds, and the timeout lands in the
            // catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    MainApplication.log(TAG, urls[0] + " answered " + connection.getResponseCode());
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read signals the end with -1.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                return body.toByteArray();
            } finally {
                // Runs on every way out of the inner try, including the early return on a bad
                // status.
                connection.disconnect();
            }
        } catch (Exception e) {
            MainApplication.log(TAG, "Failed downloading " + urls[0] + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] body) {
        if (body == null) {
            return;
        }
        try {
            // MODE_PRIVATE replaces the file's content; since the body is complete before this
            // point, the file only ever receives a whole downloaded body.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(body);
            fos.close();
            MainApplication.log(TAG, "Saved " + fileName);
        } catch (Exception e) {
            MainApplication.log(TAG, "Failed saving " + fileName + ": " + e.getMessage());
        }
    }
}
