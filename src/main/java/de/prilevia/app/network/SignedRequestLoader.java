/*
 * Wraps one signed API call in a support Loader. A start either redelivers the cached answer or
 * queues a SignedRequest with this object as both listeners. Those callbacks store and deliver the
 * answer, or record the error and deliver null. A reset cancels any pending request and drops the
 * cache, so the next start loads anew.
 */
package de.prilevia.app.network;

import android.content.Context;
import android.support.v4.content.Loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.garsavan.commonlibrary.components.ListComponent;
import de.prilevia.app.SensorTestApplication;

import org.json.JSONObject;

/**
 * Loads one SignedRequest. It delivers the JSON answer, or null on failure, with the failure
 * kept for getLastError.
 */
public class SignedRequestLoader extends Loader<JSONObject>
        implements ListComponent.LoaderErrorInterface, Response.Listener<JSONObject>, Response.ErrorListener {

    private final int method;
    private final String path;
    private final String query;
    private SignedRequest request;
    private JSONObject result;
    private Exception lastError;

    /**
     * @param pathAndQuery the path, then optionally "?" and the query, such as "fairnews?start=0"
     */
    public SignedRequestLoader(Context context, int method, String pathAndQuery) {
        super(context);
        this.method = method;
        // For "fairnews?start=0" this gives path "fairnews" and query "start=0"; with no "?" the
        // query is empty.
        int separator = pathAndQuery.indexOf('?');
        this.path = separator < 0 ? pathAndQuery : pathAndQuery.substring(0, separator);
        this.query = separator < 0 ? "" : pathAndQuery.substring(separator + 1);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else if (request == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        // Clears the previous failure so that getLastError reports only this attempt.
        lastError = null;
        request = new SignedRequest(method, path, query, null, null, this, this);
        SensorTestApplication.addToRequestQueue(request);
    }

    @Override
    protected void onReset() {
        if (request != null) {
            request.cancel();
        }
        request = null;
        result = null;
    }

    @Override
    public void onResponse(JSONObject response) {
        result = response;
        deliverResult(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        lastError = error;
        deliverResult(null);
    }

    @Override
    public Exception getLastError() {
        return lastError;
    }
}
