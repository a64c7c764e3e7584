/*
 * Shows the imprint page: onClick requests "imprint" in the app language behind a non-cancelable
 * progress dialog, loadFragment packs the drawer item and the JSON string into the arguments, and
 * ImprintFragment parses that string in onAttach and renders its "text" field as HTML once the
 * view exists.
 */
package de.prilevia.app.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ImprintComponent extends Component {
    /**
     * Argument keys written by loadFragment and read by ImprintFragment; DATA holds the JSON
     * response as a string.
     */
    public static final String NAV_ITEM = "ImprintComponent.navigation_item";
    public static final String DATA = "ImprintComponent.data";

    @Override
    public void onClick(final MainActivity activity, final NavDrawerItem item, final Bundle params) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        // The dialog cannot be cancelled, so it stays until one of the two listeners dismisses it.
        progressDialog.setMessage(activity.getString(R.string.loading_entry));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The language parameter selects the language of the returned text.
        SensorTestApplication.addToRequestQueue(new SignedRequest("imprint", "lang=" + SensorTestApplication.getLanguage(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject object) {
                loadFragment(activity, item, params, object);
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Toast.makeText(activity, activity.getString(R.string.api_error, error.getMessage()), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                progressDialog.dismiss();
            }
        }));
    }

    /**
     * Reuses the caller's params bundle as the fragment's arguments, adding the item and the
     * serialized response.
     */
    protected void loadFragment(final MainActivity mainActivity, final NavDrawerItem item, final Bundle params, final JSONObject object) {
        params.putParcelable(NAV_ITEM, item);
        params.putString(DATA, object.toString());
        ImprintFragment fragment = new ImprintFragment();
        fragment.setArguments(params);
        mainActivity.switchContent(fragment, item.getTitle());
    }

    public static class ImprintFragment extends Fragment {
        /**
         * Parsed in onAttach, which runs before onViewCreated, so it is set by the time the text
         * is shown.
         */
        private JSONObject data;

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            try {
                // A missing or invalid DATA string falls back to an empty object, so the page
                // shows empty text instead of failing.
                data = new JSONObject(getArguments().getString(DATA));
            } catch (JSONException e) {
                data = new JSONObject();
            }
        }

        @Nullable
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_imprint, container, false);
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            TextView content = (TextView) view.findViewById(R.id.imprint_text);
            // optString returns an empty string when "text" is missing, giving an empty page; the
            // HTML is turned into styled text by Html.fromHtml.
            content.setText(Html.fromHtml(data.optString("text")));
        }

    }

}
