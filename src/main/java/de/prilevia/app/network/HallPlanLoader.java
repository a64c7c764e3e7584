/*
 * Downloads the first URL passed to execute into a file in the activity's cache directory, on a
 * background thread. On an I/O failure or a status other than 200, it keeps the exception, cancels
 * itself and returns null. onCancelled then shows the message in a toast, and onPostExecute never
 * receives a file.
 */
package de.prilevia.app.network;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import de.prilevia.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a hall plan image into the cache directory and hands the file to onPostExecute. A
 * failed download cancels the task instead, and onCancelled shows the error.
 */
public class HallPlanLoader extends AsyncTask<String, Void, File> {

    private final Activity activity;
    private IOException error;

    public HallPlanLoader(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected File doInBackground(String... urls) {
        // The name comes from the URL's hash, so loading the same URL again overwrites the same
        // file.
        File file = new File(activity.getCacheDir(), "hallplan-" + Integer.toHexString(urls[0].hashCode()));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + urls[0]);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return file;
        } catch (IOException e) {
            error = e;
            // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute once this
            // method returns.
            cancel(false);
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        // error is null when the task was cancelled from outside, and then nothing is shown.
        if (error != null) {
            Toast.makeText(activity, activity.getString(R.string.api_error, error.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }
}
