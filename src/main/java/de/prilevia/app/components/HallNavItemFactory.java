/*
 * Fills the navigation drawer with one floor plan entry per server item. createDynamicNavItems
 * sends a signed "floorplan" request with this object as both listeners; onResponse then builds a
 * HallComponent item for each entry, stores the plan id in its extras, and inserts the items
 * directly below the parent section in server order.
 */
package de.prilevia.app.components;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.garsavan.commonlibrary.navigation.NavDrawerMenuItem;
import de.garsavan.commonlibrary.navigation.NavDrawerMenuSection;
import de.garsavan.commonlibrary.navigation.NavItemFactory;
import de.garsavan.commonlibrary.navigation.NavigationListAdapter;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class HallNavItemFactory extends NavItemFactory implements Response.Listener<JSONObject>, Response.ErrorListener {

    public HallNavItemFactory(final Context context, final NavigationListAdapter listAdapter, final NavDrawerMenuSection parent) {
        super(context, listAdapter, parent);
    }

    @Override
    public void createDynamicNavItems() {
        // The empty second argument sends no query parameters, unlike the per-plan request in
        // HallComponent, which adds the language.
        SensorTestApplication.addToRequestQueue(new SignedRequest("floorplan", "", this, this));
    }

    @Override
    public void onResponse(final JSONObject response) {
        Log.i("HallNavItemFactory", "Data: " + response.toString());
        JSONArray items = response.optJSONArray("items");
        // Each new item is inserted after the previous one, starting at the section itself, so the
        // drawer keeps the response order.
        NavDrawerItem previous = mParent;
        for (int i = 0, len = items.length(); i < len; i ++) {
            JSONObject data = items.optJSONObject(i);
            Log.i("HallNavItemFactory", "Floorplan: " + data.optString("title"));
		    NavDrawerMenuItem item = mParent.createItem(data.optString("title"), 0, 0, new HallComponent());
            // HallComponent.onClick later reads this "id" from the params to request the single
            // plan.
            item.getExtras().putInt("id", data.optInt("id"));
            mListAdapter.addAfter(item, previous);
            previous = item;
        }
        // Called once, after all items have been inserted.
        finished();
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // On failure the user is shown a toast and no items are added.
        Toast.makeText(mContext, mContext.getString(R.string.error_failed_loading_floorplans), Toast.LENGTH_SHORT).show();
        error.printStackTrace();
    }

}
