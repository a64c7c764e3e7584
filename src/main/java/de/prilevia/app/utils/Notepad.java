package de.prilevia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.prilevia.app.SensorTestApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The exhibitors the user saved, in the order they were added. Kept in the application's shared
 * preferences as a JSON array of {"id", "exhibitor"} entries, so it survives a restart.
 */
public class Notepad {

    private static final String PREFERENCES = "notepad";
    private static final String ENTRIES = "entries";

    public static synchronized boolean contains(int id) {
        return indexOf(load(), id) >= 0;
    }

    public static synchronized void add(int id, JSONObject exhibitor) {
        JSONArray entries = load();
        if (indexOf(entries, id) < 0) {
            try {
                entries.put(new JSONObject().put("id", id).put("exhibitor", exhibitor));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            save(entries);
        }
    }

    public static synchronized void remove(int id) {
        // JSONArray.remove is API 19; copy the other entries instead
        JSONArray entries = load();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optInt("id") != id) {
                kept.put(entries.optJSONObject(i));
            }
        }
        save(kept);
    }

    /**
     * @return the saved exhibitor objects, in the order they were added
     */
    public static synchronized JSONArray getJSON() {
        JSONArray entries = load();
        JSONArray exhibitors = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            exhibitors.put(entries.optJSONObject(i).optJSONObject("exhibitor"));
        }
        return exhibitors;
    }

    private static int indexOf(JSONArray entries, int id) {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optInt("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static SharedPreferences preferences() {
        return SensorTestApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static JSONArray load() {
        try {
            return new JSONArray(preferences().getString(ENTRIES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void save(JSONArray entries) {
        preferences().edit().putString(ENTRIES, entries.toString()).apply();
    }
}
