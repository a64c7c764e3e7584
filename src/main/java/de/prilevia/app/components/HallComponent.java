/*
 * Opens a floor plan screen from the navigation drawer. onClick fetches the plan's JSON with a
 * signed request behind a blocking progress dialog, then loadFragment packs the drawer item and
 * the JSON string into the arguments and switches to a HallFragment. The fragment parses that
 * string back, loads the tiled plan image, adds one clickable rectangle per entry of "areas", and
 * routes taps to search or exhibitor screens. When the data holds a non-empty "iafid", it also
 * fetches the matching AlriRex floor plan and draws the reported position as a dot sized by
 * accuracy. View scale, center and active area are kept in the arguments bundle between onPause
 * and the next onReady.
 */
package de.prilevia.app.components;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.alrirex.android.sdk.IARegion;
import com.alrirex.android.sdk.resources.IAFloorPlan;
import com.alrirex.android.sdk.resources.IALatLng;
import com.alrirex.android.sdk.resources.IALocationListenerSupport;
import com.alrirex.android.sdk.resources.IAResourceManager;
import com.alrirex.android.sdk.resources.IAResult;
import com.alrirex.android.sdk.resources.IAResultCallback;
import com.alrirex.android.sdk.resources.IATask;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.HallPlanLoader;
import de.prilevia.app.network.SignedRequest;
import de.prilevia.app.utils.Notepad;
import de.prilevia.app.views.HallView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HallComponent extends Component {
	/**
	 * Argument keys shared by loadFragment, which writes them, and HallFragment, which reads them;
	 * HIGHLIGHT is never set here and defaults to false when the caller leaves it out.
	 */
	public static final String NAV_ITEM = "HallComponent.NAV_ITEM";
	public static final String DATA = "HallComponent.DATA";
	public static final String HIGHLIGHT = "HallComponent.HIGHLIGHT";
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public static final int REQUEST_LOCATION_PERMISSION = 1855;

	/**
	 * object_type value that opens ExhibitorComponent on tap; only areas of this type can get the
	 * green marker in onViewCreated.
	 */
	public static final int OBJECT_TYPE_EXHIBITOR = 0;

    /**
     * Create a search request when clicked.
     */
    public static final int OBJECT_TYPE_SHARED_STAND = 1;

    /**
     * Parses an area's "rect" string as four signed integers, read later as left, top, width,
     * height; "10,20,30,40" becomes RectF(10, 20, 40, 60), and any other shape fails matches() and
     * the area is skipped.
     */
    public static final Pattern FLATTENED_PATTERN = Pattern.compile("(-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+)");

    @Override
	public void onClick(final MainActivity activity, final NavDrawerItem item, final Bundle params) {
        // The dialog cannot be cancelled, so it stays up until the response or error listener
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
	    progressDialog.setMessage(activity.getString(R.string.loading_entry));
	    progressDialog.setCancelable(false);
	    progressDialog.show();
		// params must carry an int "id", the floor plan id put into the item extras by
		// HallNavItemFactory; getInt yields 0 when it is absent.
		SensorTestApplication.addToRequestQueue(new SignedRequest("floorplan/" + params.getInt("id"), "lang=" + SensorTestApplication.getLanguage(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject object) {
                // The fragment is switched in before the dialog is dismissed, so the old screen is
                // never shown without the dialog.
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
	 * Writes into the caller's params bundle, which then becomes the fragment's arguments, so
	 * extra keys such as HIGHLIGHT pass straight through.
	 */
	protected void loadFragment(final MainActivity activity, final NavDrawerItem item, final Bundle params, final JSONObject data) {
		params.putParcelable(NAV_ITEM, item);
		params.putString(DATA, data.toString());

		final HallFragment hall = new HallFragment();
		hall.setArguments(params);

		activity.switchContent(hall, item.getTitle());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The component holds no fields, so nothing is written here and the Parcel constructor reads
	 * nothing back.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

	}

	public HallComponent() {
	}

	protected HallComponent(final Parcel in) {
	}

	public static final Parcelable.Creator<HallComponent> CREATOR = new Parcelable.Creator<HallComponent>() {
		@Override
		public HallComponent createFromParcel(final Parcel source) {
			return new HallComponent(source);
		}

		@Override
		public HallComponent[] newArray(final int size) {
			return new HallComponent[size];
		}
	};

    /**
     * Owns the plan view and the AlriRex managers; managers are created in onCreate, the location
     * manager is destroyed and a pending floor plan fetch cancelled in onDestroy, and location
     * updates are requested in onResume and removed in onPause.
     */
    public static class HallFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
	    private HallView mHallImage;
	    private NavDrawerItem mNavItem;
	    private ProgressBar mProgressBar;
	    private JSONObject mData;
	    private IALocationManager mIALocationManager;
	    private IAFloorPlan mFloorPlan;
	    private IAResourceManager mFloorPlanManager;
	    private IATask<IAFloorPlan> mFloorPlanTask;
	    /**
	     * Turns each location fix into plan pixel coordinates with the fetched floor plan and
	     * moves the dot; fixes that arrive before fetchFloorPlan has succeeded are only logged.
	     */
	    private IALocationListener mIALocationListener = new IALocationListenerSupport(){
		    @Override
		    public void onLocationChanged(IALocation location) {
			    Log.i("HallComponent", "Latitude: " + location.getLatitude() + ", Longitude: " + location.getLongitude());

			    if (mHallImage != null && mFloorPlan != null) {
				    IALatLng latLng = new IALatLng(location.getLatitude(), location.getLongitude());
				    PointF pointF = mFloorPlan.coordinateToPoint(latLng);
				    mLocationInfoText.setVisibility(View.GONE);
				    // Dot radius is half the accuracy circle in pixels, capped at 400: at 20 px
				    // per meter and 10 m accuracy it is 20 * 10 / 2 = 100.
				    mHallImage.setDotCenter(pointF, Math.min(mFloorPlan.getMetersToPixels() * location.getAccuracy() / 2, 400));
				    mHallImage.postInvalidate();
			    } else {
				    Log.i("HallComponent", "Floorplan is not loaded yet :(");
			    }
		    }
	    };
	    private TextView mLocationInfoText;

	    @Override
	    public void onAttach(final Activity activity) {
		    super.onAttach(activity);

		    mNavItem = getArguments().getParcelable(NAV_ITEM);

		    // A missing or unparsable DATA string falls back to an empty object, so every later
		    // opt call returns its default and no area or image is loaded.
		    try {
			    mData = new JSONObject(getArguments().getString(DATA));
		    } catch (JSONException e) {
			    mData = new JSONObject();
		    }
	    }

	    @Override
	    public void onCreate(@Nullable Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    mIALocationManager = IALocationManager.create(getContext());
		    mFloorPlanManager = IAResourceManager.create(getContext());

		    // Skips positioning when "iafid" is missing, JSON null or an empty string; optString
		    // alone would not tell these apart from a real id.
		    if (!mData.isNull("iafid") && !TextUtils.isEmpty(mData.optString("iafid"))) {
			    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
			    }

			    // Hints the location manager with the floor plan region before any fix arrives,
			    // and starts the floor plan fetch whether or not permission is already granted.
			    mIALocationManager.setLocation(IALocation.from(IARegion.floorPlan(mData.optString("iafid"))));
			    fetchFloorPlan(mData.optString("iafid"));
		    }
	    }

	    @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		    // Only the first result is checked because the request asks for a single permission.
		    if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    if (!mData.isNull("iafid") && !TextUtils.isEmpty(mData.optString("iafid"))) {
				    Log.i("HallComponent", "Position granted!");

				    // After a fresh grant, the region hint and floor plan fetch are repeated and
				    // updates are requested right away.
				    mIALocationManager.setLocation(IALocation.from(IARegion.floorPlan(mData.optString("iafid"))));
				    mIALocationManager.requestLocationUpdates(IALocationRequest.create(), mIALocationListener);

				    fetchFloorPlan(mData.optString("iafid"));
			    }
		    }
	    }

	    @Override
	    public void onResume() {
		    super.onResume();
		    if (mNavItem != null) {
			    ((MainActivity) getActivity()).setTitle(mNavItem.getTitle());
		    }
		    // Paired with removeLocationUpdates in onPause, so updates run only while the fragment
		    // is resumed.
		    mIALocationManager.requestLocationUpdates(IALocationRequest.create(), mIALocationListener);
	    }

	    @Override
	    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		    final View view = inflater.inflate(R.layout.fragment_hall, container, false);
		    mLocationInfoText = (TextView) view.findViewById(R.id.location_info_text);
		    mProgressBar = (ProgressBar) view.findViewById(R.id.hall_progress);
		    mHallImage = (HallView) view.findViewById(R.id.hall_image);
		    mHallImage.setVisibility(View.VISIBLE);
		    mHallImage.setMinimumTileDpi(160);
		    mHallImage.setLabel(R.layout.map_label);
		    // When HIGHLIGHT is set, areas without a notepad entry get the blue marker as well.
		    mHallImage.setHighlightAreas(getArguments().getBoolean(HIGHLIGHT, false));

		    mHallImage.setOnAreaClickHandler(new HallView.OnAreaClickHandler() {
			    @Override
			    public void onAreaClick(HallView.Area area) {
				    // The tag is the area's JSON object, attached in onViewCreated through
				    // addRectangle.
				    JSONObject data = (JSONObject) area.getTag();

				    // optInt gives 0 when "object_type" is missing, which selects the exhibitor
				    // branch; any other value does nothing.
				    switch (data.optInt("object_type")) {
					    case OBJECT_TYPE_SHARED_STAND:
						    Bundle args = new Bundle();
						    // The search query takes the form "stand=<object_id>".
						    args.putString(SearchResultComponent.QUERY, "stand=" + data.optString("object_id"));
						    new SearchResultComponent().onClick((MainActivity) getActivity(), (NavDrawerItem) getArguments().getParcelable(NAV_ITEM), args);
						    break;

					    case OBJECT_TYPE_EXHIBITOR:
						    args = new Bundle();
						    args.putInt(ExhibitorComponent.ID, data.optInt("object_id"));
						    new ExhibitorComponent().onClick((MainActivity) getActivity(), (NavDrawerItem) getArguments().getParcelable(NAV_ITEM), args);
						    break;
				    }
			    }
		    });
		    return view;
	    }

	    @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

	        mHallImage.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {
                    mProgressBar.setVisibility(View.GONE);

	                // Restores the scale, center and active area that onPause saved into the
	                // arguments, so returning to this fragment keeps the previous view.
	                final ImageViewState imageState = (ImageViewState) getArguments().getSerializable("image_state");
	                final int activeArea = getArguments().getInt("image_active_area", -1);

		            if (imageState != null) {
			            mHallImage.setScaleAndCenter(imageState.getScale(), imageState.getCenter());
		            }

		            // -1 is the value saved when no area was active, and it is also the default
		            // when nothing was saved; area ids start at 0.
		            if (activeArea >= 0) {
			            mHallImage.setActive(activeArea);
		            }
                }

                @Override
                public void onImageLoaded() {
                	mHallImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPreviewLoadError(final Exception e) {
	                Log.e("HallComponent", "Error loading preview image", e);
                    Toast.makeText(getActivity(), getString(R.string.api_error, e.getMessage()), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onImageLoadError(final Exception e) {
                	Log.e("HallComponent", "Error loading image", e);
                    Toast.makeText(getActivity(), getString(R.string.api_error, e.getMessage()), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onTileLoadError(final Exception e) {
                    Log.e("HallComponent", "Error loading tile", e);
                    Toast.makeText(getActivity(), getString(R.string.api_error, e.getMessage()), Toast.LENGTH_SHORT).show();
                }
            });

		    Log.i("HallComponent", "Data: " + mData.toString());
		    // The plan image is loaded only when "image" is an object; its "url" goes to
		    // HallPlanLoader.
		    JSONObject image = mData.optJSONObject("image");

	        if (image != null) {
		        fetchImage(image.optString("url"));
	        }

	        JSONArray areas = mData.optJSONArray("areas");
		    final boolean highlightAll = getArguments().getBoolean(HIGHLIGHT, false);

	        if (areas != null) {
	        	int len = areas.length();
	        	for (int i = 0; i < len; i ++) {
	        		JSONObject area = areas.optJSONObject(i);
			        // A missing "rect" gives an empty string, which does not match, so that area
			        // is left out.
			        Matcher matcher = FLATTENED_PATTERN.matcher(area.optString("rect"));
					if (matcher.matches()) {
						final float left = Float.parseFloat(matcher.group(1));
						final float top = Float.parseFloat(matcher.group(2));
						final float width = Float.parseFloat(matcher.group(3));
						final float height = Float.parseFloat(matcher.group(4));

						// Marker choice runs in order: green for exhibitors that Notepad.contains
						// reports, else blue when highlightAll is set, else the view's default.
						// The loop index i becomes the area id used by setActive and getActive.
						if (area.optInt("object_type") == OBJECT_TYPE_EXHIBITOR && Notepad.contains(area.optInt("object_id"))) {
							mHallImage.addRectangle(i, area.optString("title"), new RectF(left, top, left + width, top + height), area, R.drawable.map_marker_green);
						} else if (highlightAll) {
							mHallImage.addRectangle(i, area.optString("title"), new RectF(left, top, left + width, top + height), area, R.drawable.map_marker_blue);
						} else {
							mHallImage.addRectangle(i, area.optString("title"), new RectF(left, top, left + width, top + height), area);
						}
					}
				}
	        }
        }

	    private void fetchImage(String url) {
		    new HallPlanLoader(getActivity()) {
			    @Override
			    protected void onPostExecute(File file) {
				    // The loader hands over a local file, shown with tiling enabled so large plans
				    // load in tiles.
				    mHallImage.setImage(ImageSource.uri(file.getAbsolutePath()).tilingEnabled());
			    }
		    }.execute(url);
	    }

	    /**
	     * Fetches the AlriRex floor plan for the id; the callback runs on the main looper, so
	     * mFloorPlan and mHallImage are only touched on the UI thread.
	     */
	    private void fetchFloorPlan(final String id) {

		    // Fetches floor plan data from AlriRex server.
		    final IATask<IAFloorPlan> asyncResult = mFloorPlanTask = mFloorPlanManager.fetchFloorPlanWithId(id);
		    IAResultCallback<IAFloorPlan> callback = new IAResultCallback<IAFloorPlan>() {
			    @Override
			    public void onResult(IAResult<IAFloorPlan> result) {
				    if (result.isSuccess() && result.getResult() != null) {
					    mFloorPlan = result.getResult();
					    // The dot's base radius is half a meter in pixels: at 20 px per meter it
					    // is 10.
					    mHallImage.setRadius(0.5f * mFloorPlan.getMetersToPixels());
				    } else {
					    // do nothing if cancelled
					    if (asyncResult.isCancelled()) {
						    return;
					    }

					    if (result.getError() != null) {
						    // Floor plan couldn't be fetched, request failed for some reason.
						    Log.e("HallComponent", "error loading floor plan: " + result.getError().toString());
					    } else {
						    Log.e("HallComponent", "access to floor plan denied");
					    }
				    }
			    }
		    };

		    asyncResult.setCallback(callback, Looper.getMainLooper());
	    }

	    @Override
	    public void onPause() {
		    super.onPause();

		    Bundle args = getArguments();

		    // Saves view state into the arguments bundle, which outlives the view, so onReady can
		    // restore it later.
		    HallView.Area active = mHallImage.getActive();

		    args.putSerializable("image_state", mHallImage.getState());
		    args.putInt("image_active_area", active != null ? active.getId() : -1);

		    mIALocationManager.removeLocationUpdates(mIALocationListener);
	    }

	    @Override
	    public void onDestroy() {
		    super.onDestroy();
		    // Releases the location manager created in onCreate; it must not be used after this.
		    mIALocationManager.destroy();
		    if (mFloorPlanTask != null) {
			    mFloorPlanTask.cancel(true);
		    }
	    }
    }
}
