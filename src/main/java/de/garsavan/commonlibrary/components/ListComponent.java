package de.garsavan.commonlibrary.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.prilevia.app.R;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base class for a simple component which handles auto loading items from an endpoint of
 * the REST API while scrolling.
 *
 * All Components provided by the library are `Parcelable` to get restored when the app gets
 * restored. Components should provide methods to support the dynamic menu handling.
 */
public abstract class ListComponent extends Component implements Parcelable{


    /**
     * same value for all classes, so we can attach it a d use it inside the class holding the
     * actual fragment. This way we get around the restrictions that fragments don't support
     * custom constructors
     */
    public final static String COMPONENT = "component";
    /**
     * same here
     */
    public final static String NAV_ITEM = "nav_item";

    /**
     * same
     */
    public final static String TITLE = "title";

    /**
     * Loader ID. Supposed to be unique. So wird advise to set it to something that won't clash
     */
    public final static int CONTENT_LOADER_ID = 720898;

    /**
     * Position in the list form the bottom where a new set of items should get loaded
     */
    public final static int THRESHOLD = 2;

    private NavDrawerItem navDrawerItem;
    private Bundle params;

    public ListComponent() {
    }

    /**
     * Restores what writeToParcel wrote, in the same order: first the parameter bundle, then the
     * nav item. Changing the order on one side only breaks restoring.
     */
    protected ListComponent(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        params = in.readBundle();
        navDrawerItem = in.readParcelable(loader);

        // put our data in there too
        params.putParcelable(NAV_ITEM, navDrawerItem);
        params.putParcelable(COMPONENT, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Copy first so the removals below do not strip COMPONENT and NAV_ITEM from the live
        // arguments the fragment still uses.
        Bundle paramsWithout = new Bundle(params);
        // the component itself and the nav item are not written as part of the bundle
        paramsWithout.remove(COMPONENT);
        paramsWithout.remove(NAV_ITEM);
        dest.writeBundle(paramsWithout);
        dest.writeParcelable(navDrawerItem, 0);
    }

    /**
     * Opens a {@see ListComponent.EntryList} with this set of {@see ListComponent} parameters and properties
     *
     * @param activity
     * @param item
     * @param params
     */
    @Override
    public void onClick(MainActivity activity, NavDrawerItem item, Bundle params) {
        // The passed bundle becomes the fragment's arguments, so the caller's bundle itself gains
        // NAV_ITEM and COMPONENT.
        this.navDrawerItem = item;
        this.params = params;
        this.params.putParcelable(NAV_ITEM, item);
        this.params.putParcelable(COMPONENT, this);
        EntryList fragment = new EntryList();
        fragment.setArguments(this.params);
        // An explicit TITLE parameter wins over the nav item's title; onResume applies the same
        // rule.
        activity.switchContent(fragment, (params.containsKey(TITLE) ? params.getString(TITLE) : item.getTitle()));

    }

    protected Bundle getArguments() {
        return params;
    }

    /**
     * @return NavDrawerItem item which loaded the current {@see ListComponent}, normally this should always be set
     */
    public NavDrawerItem getNavDrawerItem() {
        return navDrawerItem;
    }

    /**
     * Returns the prop name which holds the information for the result page, i.e. items,
     * items_total_count, next Can be null, if the returned JSON has these values on the top level.
     *
     * @return the container name for the result data, or null if info is at the top level
     */
    protected String getJSONContainerName() {
        return null;
    }

    /**
     * Parse the result of a loader (JSONObject) into the adapter
     * @param context
     * @param result
     * @param adapter
     */
    protected void parseJSON(Context context, JSONObject result, EntryList.ListAdapter adapter) {
        // if we don't have a container, we know the results is at the top level
        String containerName = getJSONContainerName();
        if (containerName != null) {
            result = result.optJSONObject(containerName);
        }
        // A missing count reads as 0, which hides the remaining-items counter.
        adapter.setTotalItemCount(result.optInt("items_total_count"));
        JSONArray items = result.optJSONArray("items");
        if (items != null) {
            int len = items.length();
            // Entries that are not objects are skipped; addItem also drops entries already held.
            for (int i = 0; i < len; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    adapter.addItem(item);
                }
            }
        }
        // No page object, or no next value, gives -1, and onScroll stops loading more on any value
        // of 0 or below.
        JSONObject page = result.optJSONObject("page");
        if (page != null) {
            adapter.setNext(page.optInt("next", -1));
        } else {
            adapter.setNext(-1);
        }
    }


    /**
     *
     * This interface needs to be implemented in addition to the {@see Loader} by components. If a
     * loader implements this and getLastError() return non-null, the {@see ListFragment} will
     * display a error message to the user
     */
    public interface LoaderErrorInterface {
        public Exception getLastError();
    }

    /**
     * ListFragment holding the actual ListView based on a JSON response from the REST API
     */
    public static class EntryList extends ListFragment implements
            AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
            SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<JSONObject>
    {


        private ListComponent component;
        private ListAdapter contentAdapter;

        private ListView listView;
        private TextView counter;
        private ProgressBar progressBar;
        private TextView emptyText;
        private View listContainer;
        private SwipeRefreshLayout refreshLayout;

        /**
         * Adapter for showing the REST API-JSON-content, feeds itself by calling the parse member
         * function of the fragment. So components need to implement the parsing and the content
         * styling in a custom adapter.
         */
        public class ListAdapter extends BaseAdapter {

            /**
             * Paging state: items loaded so far, the server's total and the next offset. All three
             * are reset together by clear().
             */
            private int totalItemCount = 0;
            private ArrayList<JSONObject> items = new ArrayList<>();
            private int next = 0;

            public void clear(){
                items.clear();
                next = 0;
                totalItemCount = 0;
                // Fires the observer set up in onActivityCreated, which updates the counter.
                notifyDataSetChanged();
            }

            public void setTotalItemCount(int totalItemCount) {
                this.totalItemCount = totalItemCount;
            }

            public void setNext(int next) {
                this.next = next;
            }

            protected void parseJson(JSONObject jsonObject) {
                component.parseJSON(getActivity(), jsonObject, this);
            }

            public void addItem(JSONObject rowObject) {
                // contains() compares with equals, and JSONObject does not override it, so only
                // the same instance counts as a duplicate; equal content from a second response is
                // added again.
                if (!items.contains(rowObject))
                    items.add(rowObject);
            }

            public void addAllItems(Collection<JSONObject> rowObjects) {
                // If even one element is missing, the whole collection is added, including
                // elements already present.
                if (!items.containsAll(rowObjects))
                    items.addAll(rowObjects);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            public int getTotalItemCount() {
                return totalItemCount;
            }

            public int getNext() {
                return next;
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position is used as the id, so ids are not stable when items move.
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                return component.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                return component.getViewTypeCount();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return component.createItemView(getActivity(), position, items.get(position),
                        convertView,
                        parent);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The component comes from the fragment arguments, because fragments cannot take
            // constructor parameters.
            this.component = getArguments().getParcelable(COMPONENT);
            View view = component.createListView(this, inflater, container);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
            listView = (ListView)view.findViewById(android.R.id.list);
            counter = (TextView) view.findViewById(R.id.list_extra_count);
            progressBar = (ProgressBar)view.findViewById(R.id.list_progress);
            emptyText = (TextView) view.findViewById(R.id.list_empty);
            listContainer = view.findViewById(R.id.list_container);

            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // not sure if we need recreation
            setRetainInstance(true);

            // With setRetainInstance the fragment and its adapter survive recreation, so the
            // loaded items are kept.
            if(contentAdapter == null){
                contentAdapter = new ListAdapter();
                // listen to adapter changes to update the counter
                contentAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        updateCounter();
                    }
                });
            }
            // Finally we are finished constructing it, so set it
            setListAdapter(contentAdapter);
            component.onAfterActivityCreated(getActivity(), contentAdapter);
        }

        @Override
        public void onResume() {
            super.onResume();
            LoaderManager manager = getLoaderManager();
            Loader<JSONObject> loader = manager.getLoader(CONTENT_LOADER_ID);
            // The first load is started only when no loader exists and nothing is loaded, so
            // returning to the fragment does not fetch the first page again.
            if (loader == null && contentAdapter.isEmpty()) {
                manager.initLoader(CONTENT_LOADER_ID, null, this);
            }

            // setup callbacks
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(this);
            if (refreshLayout != null) {
                refreshLayout.setOnRefreshListener(this);
            }

            String title;
            if (getArguments().containsKey(TITLE)) {
                title = getArguments().getString(TITLE);
            } else {
                // With no TITLE set, NAV_ITEM must be in the arguments, or item is null here.
                NavDrawerItem item = (NavDrawerItem) getArguments().get(NAV_ITEM);
                title = item.getTitle();
            }
            ((MainActivity) getActivity()).setTitle(title);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            component.handleItemClick(getActivity(), position,
                    (JSONObject) contentAdapter.getItem(position), getArguments());
        }

        @Override
        public void onRefresh() {
            // Clearing first resets next to 0, so onCreateLoader's check (0 > count - 1 with count
            // 0) lets a fresh loader start.
            contentAdapter.clear();
            // fetch fresh content
            restartContentLoader();
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // check if there is already a loader running or if there are more data items available to get loaded
            if (getLoaderManager().hasRunningLoaders() ||
                contentAdapter.getNext() <= 0 ||
                contentAdapter.getCount() - visibleItemCount >
                    // only load more once we are within THRESHOLD items of the bottom
                    firstVisibleItem + THRESHOLD
            ) {
                return;
            }
            restartContentLoader();
        }

        /**
         * Shows how many items the server has that are not loaded yet, e.g. a total of 50 with 20
         * loaded shows 30.
         */
        protected void updateCounter() {
            // add an extra count
            if (contentAdapter.getCount() < contentAdapter.getTotalItemCount()) {
                counter.setText(getString(
                        R.string.extra_items,
                        contentAdapter.getTotalItemCount() - contentAdapter.getCount())
                );
                counter.setVisibility(View.VISIBLE);
            } else {
                counter.setVisibility(View.GONE);
            }
        }

        protected void restartContentLoader() {
            getLoaderManager().restartLoader(CONTENT_LOADER_ID, null, this);
        }

        protected void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        protected void hideProgress() {
            progressBar.setVisibility(View.GONE);
            // Either the list or the empty text is shown; listContainer is used if the layout has
            // one, otherwise the ListView alone.
            if (contentAdapter.getCount() > 0) {
                emptyText.setVisibility(View.GONE);
                if (listContainer != null) {
                    listContainer.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            } else {
                emptyText.setVisibility(View.VISIBLE);
                if (listContainer != null) {
                    listContainer.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                }
            }

            // stop refreshing
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            Log.d("Loader", "onCreateLoader() " + i + " " + bundle);
            Log.d("Loader", "ContentAdapter# Next: " + contentAdapter.getNext() + " Count: " + contentAdapter.getCount());
            // The loader is created only when next is past the last loaded index, e.g. next 20
            // with 20 items loaded. Otherwise it returns null and no request is made.
            if (contentAdapter.getNext() > contentAdapter.getCount() - 1) {
                showProgress();
                return component.createLoader(getActivity(), contentAdapter);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> jsonObjectLoader, JSONObject jsonObject) {
            // A null result with no error from the loader just hides progress and keeps the
            // current items.
            if (jsonObject != null) {
                contentAdapter.parseJson(jsonObject);
                contentAdapter.notifyDataSetChanged();
            } else {
                // check if we have an error
                if (jsonObjectLoader instanceof LoaderErrorInterface){
                    Exception e = ((LoaderErrorInterface)jsonObjectLoader).getLastError();
                    if (e != null) {
                        // we have a error, so display this to the user
                        Toast.makeText(getActivity(), getString(R.string.api_error, e.getMessage()), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
            hideProgress();
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {
            // When the loader is reset, the items it delivered are dropped.
            contentAdapter.clear();
        }
    }

    /**
     * Create the view for the {@see ListComponent.EntryList}
     * @param listFragment
     * @param inflater
     * @param container
     *
     * @return A view which needs to include a pull-to-refresh ({@see SwipeRefreshLayout } with id =
     * list_swipe_refresh) a ListView (id=android.R.id.list), a counter TextView (id=list_extra_count)
     * and a number of item to load (as TextView with id=list_extra_count), a progressbar (with id=list_progress)
     * and a TextView to shown when there are no items to show (id=list_empty)
     * While this can be any ViewGroup, the {@see SwipeRefreshLayout} is a {@see ViewGroup} itself, so even
     * when you need a custom view for the pull-to-refresh functionality, you can (and should!)
     * simply nest it in another group along with the other views
     */
    public View createListView(EntryList listFragment, LayoutInflater inflater, ViewGroup container) {
        // The layout must hold the ids that onCreateView looks up. list_swipe_refresh and
        // list_container may be missing; the others are used without null checks.
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    public void onAfterActivityCreated(Context context, EntryList.ListAdapter listAdapter){}

    /**
     * Creates the loader to get the listed JSON data from the endpoint
     * @param context
     * @param listAdapter
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks
     * @return Loader to retrieve JSONObject
     */
    abstract public Loader<JSONObject> createLoader(Context context, EntryList.ListAdapter listAdapter);
    /**
     * Overrides must stay below getViewTypeCount(), as BaseAdapter requires.
     */
    public int getItemViewType(int positon){return 0;}
    public int getViewTypeCount(){return 1;}
    public abstract View createItemView(Context context, int position, JSONObject item, View view,
            ViewGroup viewGroup);
    public abstract void handleItemClick(Context context, int position, JSONObject item, Bundle params);
}
