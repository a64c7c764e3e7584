package de.prilevia.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the fair's API, answered with a JSON object. The URL is the API base URL setting,
 * the path and the query. Each request carries a signature: the HMAC-SHA256 of its method, path,
 * query and body under the app's API secret, hex-encoded in the SIGNATURE_HEADER header.
 */
public class SignedRequest extends Request<JSONObject> {

    private static final String SIGNATURE_HEADER = "X-Signature";

    /**
     * Names of Volley's request methods, by their numbers.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String path;
    private final String query;
    private final String body;
    private final Map<String, String> headers;
    private final Response.Listener<JSONObject> listener;

    public SignedRequest(String path, String query, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        this(Method.GET, path, query, null, null, listener, errorListener);
    }

    /**
     * @param body    a form-encoded body, or null
     * @param headers extra headers, or null
     */
    public SignedRequest(int method, String path, String query, String body, Map<String, String> headers,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, SensorTestApplication.getApiBaseUrl() + path + "?" + query, errorListener);
        this.path = path;
        this.query = query;
        this.body = body;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * @return the hex HMAC-SHA256 of method, path, query and body, each on its own line
     */
    private static String sign(String secret, String method, String path, String query, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((method + "\n" + path + "\n" + query + "\n" + body).getBytes(UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> all = new HashMap<>();
        if (headers != null) {
            all.putAll(headers);
        }
        all.put(SIGNATURE_HEADER, sign(SensorTestApplication.getInstance().getString(R.string.api_secret),
                METHODS[getMethod()], path, query, body != null ? body : ""));
        return all;
    }

    @Override
    public byte[] getBody() {
        return body != null ? body.getBytes(UTF_8) : null;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
