/*
 * When a navigation item is chosen, onClick shows a blocking progress dialog and requests the fair
 * news entry by its "id" in the current language. On success, loadFragment packs the item, the
 * params and the entry's JSON text into arguments and switches the content to DetailFragment,
 * titled with "Titel" or else "Titel_alt". DetailFragment parses that JSON again on attach and
 * fills the logo, image, exhibitor and text views. Its favorite button toggles the exhibitor in
 * Notepad, and its exhibitor block opens the exhibitor through ExhibitorComponent. If the entry
 * has a "PdfDoc" or "WordDoc", an options menu offers downloads through the system
 * DownloadManager.
 */
package de.prilevia.app.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequest;
import de.prilevia.app.utils.Notepad;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FairNewsDetailComponent extends Component {
    /**
     * Argument keys under which loadFragment stores the entry JSON, the navigation item and the
     * caller's params for DetailFragment.
     */
    public static final String DATA = "data";
    public static final String NAV_ITEM = "navigation_item";
    public static final String PARAMS = "params";

    @Override
    public void onClick(final MainActivity activity, final NavDrawerItem item, final Bundle params) {
        // The dialog cannot be cancelled, so both the success and the error listener must dismiss
        // it, or it stays on screen.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.loading_entry));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The path takes the entry id from params, e.g. id "42" gives "fairnews/42", with "lang="
        // plus the app language as query.
        SensorTestApplication.addToRequestQueue(new SignedRequest("fairnews/" + params.getString("id"), "lang="
                + SensorTestApplication.getLanguage(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The fragment is switched in before the dialog goes away, so the old screen is
                // not shown bare in between.
                loadFragment(activity, item, params, response);
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error's message, which may be null, is put into the api_error text.
                Toast.makeText(activity, activity.getString(R.string.api_error, error.getMessage()),
                        Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                progressDialog.dismiss();
            }
        }));
    }

    /**
     * The JSON is stored as a string because a Bundle cannot hold a JSONObject, and DetailFragment
     * parses it again. If "Titel" is missing or JSON null, "Titel_alt" is used, and optString
     * gives "" when that is absent too.
     */
    protected void loadFragment(MainActivity mainActivity, NavDrawerItem item, Bundle params, JSONObject response)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(NAV_ITEM, item);
        bundle.putParcelable(PARAMS, params);
        bundle.putString(DATA, response.toString());

        DetailFragment detailFragment = new DetailFragment();
        detailFragment.setArguments(bundle);
        mainActivity.switchContent(detailFragment, response.isNull("Titel") ?
                response.optString("Titel_alt") : response.optString("Titel"));
    }

    /**
     * Static, and fed only through its arguments, so the framework can recreate it with the
     * no-argument constructor.
     */
    public static class DetailFragment extends Fragment
    {
        /**
         * Parsed entry, set in onAttach and read by every later callback; it is never null once
         * attached.
         */
        private JSONObject data;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                data = new JSONObject(getArguments().getString(DATA));
            } catch (JSONException e) {
                // On a parse failure an empty object stands in, so fields show empty text, images
                // are hidden and no menu is added.
                data = new JSONObject();
            }

            // The download menu appears when at least one of the two documents is present and not
            // JSON null.
            if(!data.isNull("PdfDoc")||!data.isNull("WordDoc"))
            {
                setHasOptionsMenu(true);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            ((MainActivity)getActivity()).setTitle(data.isNull("Titel")?data.optString("Titel_alt"):data.optString("Titel"));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_fairnews_detail, container, false);

            String language = SensorTestApplication.getLanguage();

            NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.fairnews_detail_logo);
            if(!data.isNull("Logo")) {
                // The file name is URL encoded, e.g. "a b.png" becomes "a%20b.png"; the logo is
                // asked for at height 30, the picture below at height 500.
                logo.setImageUrl(SensorTestApplication.getApiBaseUrl() + "assets/logos/?filename=" + Uri.encode(data.optString("Logo"), "UTF-8") + "&height=30&scale=2",
                        SensorTestApplication.getImageLoader());
            }
            else
            {
                logo.setVisibility(View.GONE);
            }

            NetworkImageView image = (NetworkImageView) view.findViewById(R.id.fairnews_detail_image);
            if(!data.isNull("Bild")) {
                image.setImageUrl(SensorTestApplication.getApiBaseUrl() + "assets/bild/?filename=" + Uri.encode(data.optString("Bild"), "UTF-8") + "&height=500&scale=2",
                        SensorTestApplication.getImageLoader());
            }
            else
            {
                image.setVisibility(View.GONE);
            }

            // optJSONObject returns null when "Exhibitor" is missing or not an object. An empty
            // object then stands in, and the exhibitor block is hidden below.
            final JSONObject exhibitor = data.optJSONObject("Exhibitor") != null ? data.optJSONObject("Exhibitor") : new JSONObject();

            TextView company = (TextView) view.findViewById(R.id.fairnews_detail_company);
            company.setText(ExhibitorComponent.getCompanyTitle(exhibitor));

            TextView stand = (TextView) view.findViewById(R.id.fairnews_detail_stand);
            // Hall and stand fill the exhibitor_stand format; missing keys give empty strings.
            stand.setText(getString(R.string.exhibitor_stand, exhibitor.optString("hall"), exhibitor.optString("Stand")));

            TextView address = (TextView) view.findViewById(R.id.fairnews_detail_address);
            // The country key depends on the language, e.g. Plz "12345", Ort "Town" and a
            // "Land_"+language of "Country" give "12345 Town (Country)".
            address.setText(exhibitor.optString("Plz")+" "+exhibitor.optString("Ort")+" ("+exhibitor.optString("Land_"+ language)+")");

            TextView title = (TextView) view.findViewById(R.id.fairnews_detail_title);
            title.setText(data.isNull("Titel")?data.optString("Titel_alt"):data.optString("Titel"));

            TextView text = (TextView) view.findViewById(R.id.fairnews_detail_text);
            text.setText(data.isNull("Text")?data.optString("Text_alt"):data.optString("Text"));

            // optInt yields 0 when "FI_ID" is missing, and that id is then used for both Notepad
            // and the exhibitor link.
            final int id = exhibitor.optInt("FI_ID");

            View exhibitorContainer = view.findViewById(R.id.fairnews_exhibitor);
            // The check reads data again, because the local exhibitor is never null and cannot
            // tell a real exhibitor from the fallback.
            exhibitorContainer.setVisibility(data.optJSONObject("Exhibitor") != null ? View.VISIBLE : View.GONE);
            exhibitorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ExhibitorComponent.ID, id);
                    ExhibitorComponent component = new ExhibitorComponent();
                    // The exhibitor is opened by running ExhibitorComponent's own click path with
                    // the same navigation item and a bundle holding only the id.
                    component.onClick((MainActivity)getActivity(), (NavDrawerItem)getArguments().getParcelable(NAV_ITEM), bundle);
                }
            });

            final ImageView favoriteButton = (ImageView)view.findViewById(R.id.exhibitor_favorite_button);
            // The filled "_a" icon marks an exhibitor already in Notepad.
            favoriteButton.setImageResource(Notepad.contains(id) ? R.drawable.navigation_fav_button_a : R.drawable.navigation_fav_button);

            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The state is read from Notepad on each click rather than kept in a field, so
                    // the toggle follows whatever Notepad holds now.
                    boolean currentState = Notepad.contains(id);

                    if(currentState)
                    {
                        Notepad.remove(id);
                        favoriteButton.setImageResource(R.drawable.navigation_fav_button);
                        Toast.makeText(getActivity(), getString(R.string.exhibitor_removed_from_notepad, ExhibitorComponent.getCompanyTitle(exhibitor)), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The full exhibitor object is stored with the id.
                        Notepad.add(id, exhibitor);
                        favoriteButton.setImageResource(R.drawable.navigation_fav_button_a);
                        Toast.makeText(getActivity(), getString(R.string.ehxibitor_added_to_notepad, ExhibitorComponent.getCompanyTitle(exhibitor)), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            favoriteButton.setOnClickListener(clickListener);
            // The button and the separate click area share one listener, so tapping either toggles
            // the same state.
            view.findViewById(R.id.exhibitor_click_handler).setOnClickListener(clickListener);

            return view;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            // Only called when onAttach turned on the options menu.
            inflater.inflate(R.menu.fairnews, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.fairnews_download:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.download_file))
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    // Three cases: with both documents a list is shown where index 0 downloads the
                    // PDF and any other index the Word file; with only one, an OK button downloads
                    // it.
                    if(!data.isNull("PdfDoc")&&!data.isNull("WordDoc"))
                    {
                        CharSequence[] options = new CharSequence[] { getString(R.string.fairnews_pdf_download),
                                getString(R.string.fairnews_word_download) };

                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(which == 0)
                                {
                                    downloadPdf();
                                }
                                else
                                {
                                    downloadWordDocument();
                                }
                            }
                        });
                    }
                    else if(!data.isNull("PdfDoc"))
                    {
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadPdf();
                            }
                        });
                    }
                    else if(!data.isNull("WordDoc"))
                    {
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadWordDocument();
                            }
                        });
                    }

                    AlertDialog alert = builder.create();

                    alert.show();

                    // Returning true marks the menu click as handled.
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        private void downloadPdf()
        {
            // The name is encoded into the query, e.g. "news 1.pdf" gives
            // "assets/pdf?filename=news%201.pdf".
            downloadFile(SensorTestApplication.getApiBaseUrl() + "assets/pdf?filename=" + Uri.encode(data.optString("PdfDoc")));
        }

        private void downloadWordDocument()
        {
            downloadFile(SensorTestApplication.getApiBaseUrl() + "assets/word?filename=" + Uri.encode(data.optString("WordDoc")));
        }

        private void downloadFile(String url)
        {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The file is saved under the name in the filename query value, e.g. "news-0.pdf";
            // only its last part is taken, so it stays in the downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, new File(uri.getQueryParameter("filename")).getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The notification stays after the download completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // The fragment must still be attached here; once enqueued, the download runs in the
            // system service, apart from this fragment.
            DownloadManager manager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            manager.enqueue(request);
        }
    }

    /**
     * Creates a fresh component without reading anything from the parcel.
     */
    public static final Parcelable.Creator<FairNewsDetailComponent> CREATOR = new Parcelable.Creator<FairNewsDetailComponent>() {
        @Override
        public FairNewsDetailComponent createFromParcel(Parcel source) {
            return new FairNewsDetailComponent();
        }

        @Override
        public FairNewsDetailComponent[] newArray(int size) {
            return new FairNewsDetailComponent[size];
        }
    };
}
