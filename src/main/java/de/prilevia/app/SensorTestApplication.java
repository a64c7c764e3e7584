package de.prilevia.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

/**
 * The application: holds the one Volley request queue and image loader of the app, and the
 * settings every request reads.
 */
public class SensorTestApplication extends Application {

    /**
     * Preference that points the app at another API host; the string api_base_url is its default.
     */
    public static final String API_BASE_URL = "api_base_url";

    private static SensorTestApplication instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SensorTestApplication getInstance() {
        return instance;
    }

    /**
     * @return the device language, such as "de" or "en"
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return the base URL of the fair's API, ending with a slash
     */
    public static String getApiBaseUrl() {
        return PreferenceManager.getDefaultSharedPreferences(instance)
                .getString(API_BASE_URL, instance.getString(R.string.api_base_url));
    }

    private static synchronized RequestQueue getRequestQueue() {
        if (instance.requestQueue == null) {
            instance.requestQueue = Volley.newRequestQueue(instance);
        }
        return instance.requestQueue;
    }

    public static <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public static synchronized ImageLoader getImageLoader() {
        if (instance.imageLoader == null) {
            instance.imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return instance.imageLoader;
    }
}
