/*
 * Fetches floor plans from the positioning service and holds what the SDK's parts share to reach
 * it: the base URL, the HTTP call and a thread pool. fetchFloorPlanWithId builds the plan's URL,
 * runs an IATask on the pool, and the task GETs JSON through http() and turns its bitmap size and
 * three corners into an IAFloorPlan. Any IO or JSON failure becomes the error of an IAResult
 * rather than a thrown exception. cx uses serviceUrl, http and EXECUTOR for its location posts as
 * well.
 */
package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.alrirex.android.sdk.resources.IAFloorPlan;
import com.alrirex.android.sdk.resources.IALatLng;
import com.alrirex.android.sdk.resources.IAResourceManager;
import com.alrirex.android.sdk.resources.IAResult;
import com.alrirex.android.sdk.resources.IATask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The resource manager: fetches floor plans from the positioning service. Also holds what the
 * SDK's parts share to reach that service: its URL setting, the HTTP call and the worker threads.
 */
public class aq extends IAResourceManager {

    /**
     * Preferences of the SDK; SERVICE_URL in them points it at another positioning service.
     */
    public static final String PREFERENCES = "alrirex";
    public static final String SERVICE_URL = "service_url";
    private static final String DEFAULT_SERVICE_URL = "https://positioning.alrirex.example/";

    /**
     * A cached pool starts threads as work arrives and reuses idle ones; floor plan fetches and
     * cx's location posts both run here.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;

    public aq(Context context, Bundle extras) {
        // Keeping only the application context means a manager built from an activity does not
        // hold on to that activity.
        this.context = context.getApplicationContext();
    }

    /**
     * @return the positioning service's base URL, ending with a slash
     */
    static String serviceUrl(Context context) {
        // The default applies when the preference is unset; callers append relative paths, so an
        // override must also end with a slash.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SERVICE_URL, DEFAULT_SERVICE_URL);
    }

    /**
     * GETs the URL, or POSTs the body to it when there is one.
     *
     * @return the answer's text
     */
    static String http(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                // Enabling output makes HttpURLConnection send a POST instead of its default GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-protobuf");
                // The stream is closed before the response code is read, which completes sending
                // the body.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Any status other than 200, including other 2xx codes, becomes an IOException, so
            // callers handle a single failure type.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The answer is decoded as UTF-8 whatever charset the response names.
            return answer.toString("UTF-8");
        } finally {
            // Disconnecting in finally releases the connection on success and on failure alike.
            connection.disconnect();
        }
    }

    @Override
    public IATask<IAFloorPlan> fetchFloorPlanWithId(String planId) {
        // Uri.encode percent-escapes the id so that it stays one path segment: "a b/c" becomes
        // "a%20b%2Fc".
        final String url = serviceUrl(context) + "floorplans/" + Uri.encode(planId);
        IATask<IAFloorPlan> task = new IATask<>(new Callable<IAResult<IAFloorPlan>>() {
            @Override
            public IAResult<IAFloorPlan> call() {
                try {
                    JSONObject plan = new JSONObject(http(url, null));
                    return new IAResult<>(new IAFloorPlan(plan.getInt("bitmapWidth"), plan.getInt("bitmapHeight"),
                            corner(plan, "topLeft"), corner(plan, "topRight"), corner(plan, "bottomLeft")), null);
                } catch (IOException | JSONException e) {
                    return new IAResult<>(null, e);
                }
            }
        });
        // The task is returned at once; IATask delivers its result to a callback set either before
        // or after the work ends.
        EXECUTOR.execute(task);
        return task;
    }

    /**
     * Each corner is a JSON object holding latitude and longitude; a missing key throws
     * JSONException, which call() turns into an error result.
     */
    private static IALatLng corner(JSONObject plan, String name) throws JSONException {
        JSONObject corner = plan.getJSONObject(name);
        return new IALatLng(corner.getDouble("latitude"), corner.getDouble("longitude"));
    }
}
