/*
 * Builds a search screen whose form is described by a settings JSON fetched from the server, and
 * lets the user choose product groups from a collapsible tree. `onClick` requests the settings.
 * `loadFragment` then packs the navigation item, params, settings string and the component into
 * fragment arguments and switches to `SearchFragment`. That fragment can open
 * `ProductGroupsFragment`, whose checkboxes write into the static `selectedProductGroups` set;
 * `SearchFragment` reads the same set to draw tokens and to build the query. On submit, the query
 * goes to `SearchResultComponent`, and the raw field values are kept in the fragment's arguments
 * so `onResume` can refill the form.
 */
package de.prilevia.app.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.thebnich.floatinghintedittext.FloatingHintEditText;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequest;
import de.prilevia.app.utils.SimpleDividerItemDecoration;
import de.prilevia.app.views.TokenField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchComponent extends Component {

    /**
     * `createFromParcel` reads nothing from the parcel and returns a fresh instance, so the
     * component stored under `COMPONENT` in `loadFragment` comes back as a new object.
     */
    public static final Parcelable.Creator<SearchComponent> CREATOR = new Parcelable.Creator<SearchComponent>() {
        public SearchComponent createFromParcel(Parcel source) {
            return new SearchComponent();
        }

        public SearchComponent[] newArray(int size) {
            return new SearchComponent[size];
        }
    };

    /**
     * Bundle keys written by `loadFragment` and read back in the fragments' `onAttach`.
     */
    public static final String NAV_ITEM = "SearchComponent.nav_item";
    public static final String PARAMS = "SearchComponent.params";
    public static final String SETTINGS = "SearchComponent.settings";
    public static final String COMPONENT = "SearchComponent.component";

    @Override
    public void onClick(final MainActivity activity, final NavDrawerItem item, final Bundle params) {
        // The dialog cannot be cancelled by the user, so it stays until one of the two request
        // listeners below dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.loading_entry));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Fetches the "settings" resource for the current language; on success the search form is
        // built from the returned JSON, on failure a toast shows the Volley error message.
        final SignedRequest request = new SignedRequest("settings","lang=" + SensorTestApplication.getLanguage(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                loadFragment(activity, item, params, result, SearchFragment.class);
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(activity, activity.getString(R.string.api_error, error.getMessage()), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
        // Lets Volley keep the settings response in its cache, so opening the screen again may be
        // served without a new round trip.
        request.setShouldCache(true);
        SensorTestApplication.addToRequestQueue(request);
    }
    /**
     * Also called from `SearchFragment` to open `ProductGroupsFragment` with the same arguments.
     * The settings travel as a string because a `JSONObject` cannot go into a Bundle, and each
     * fragment parses it again in `onAttach`. The fragment is created by reflection, so the class
     * needs a public no-argument constructor; if creation fails, the trace is printed and the
     * current screen stays.
     */
    protected void loadFragment(MainActivity activity, NavDrawerItem item, Bundle params, JSONObject settings, Class<? extends Fragment> fragmentClass) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(NAV_ITEM, item);
        bundle.putBundle(PARAMS, params);
        bundle.putString(SETTINGS, settings.toString());
        // Passing the component lets `SearchFragment` call `loadFragment` later; it is rebuilt
        // through `CREATOR`.
        bundle.putParcelable(COMPONENT, this);
        try {
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(bundle);
            activity.switchContent(fragment, item.getTitle());
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One option of a select field: `value` is what the query sends, `title` is what the
     * `ArrayAdapter` shows through `toString`.
     */
    private static class SpinnerEntry {
        private String value;
        private String title;

        public SpinnerEntry(String value, String title) {
            this.value = value;
            this.title = title;
        }

        /**
         * Missing keys become empty strings because `optString` is used.
         */
        public SpinnerEntry(JSONObject o) {
            value = o.optString("value");
            title = o.optString("title");
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * One row of a flattened tree: list order encodes the hierarchy, with descendants following
     * their parent at a higher `level`. `expanded` and `visible` are UI state only. The object is
     * its own checkbox listener, so checking it writes straight into the shared selection set.
     */
    private static class ProductGroup implements CompoundButton.OnCheckedChangeListener, Parcelable {

        private int id;
        private ProductGroupType type;
        private String number;
        private String title;
        private int level;
        private boolean expanded = false;
        private boolean visible = true;

        public ProductGroup(JSONObject object) {
            this.id = object.optInt("id");
            // Any type other than "header", including a missing one, becomes a selectable VALUE
            // row.
            this.type = object.optString("type").equals("header")?ProductGroupType.HEADER:ProductGroupType.VALUE;
            this.number = object.optString("number");
            this.title = object.optString("title");
            this.level = object.optInt("level");
            // Only top-level rows start visible; deeper rows appear when a header is expanded or
            // when `ensureOpenedSelected` opens them.
            this.visible = level == 0;
        }

        /**
         * Reads fields in the same order `writeToParcel` writes them. `expanded` and `visible` are
         * not parcelled, so they are recomputed: not expanded, and visible only at level 0.
         */
        protected ProductGroup(Parcel in) {
            this.id = in.readInt();
            this.type = ProductGroupType.valueOf(in.readString());
            this.number = in.readString();
            this.title = in.readString();
            this.level = in.readInt();
            this.visible = level == 0;
        }

        public static final Creator<ProductGroup> CREATOR = new Creator<ProductGroup>() {
            @Override
            public ProductGroup createFromParcel(Parcel in) {
                return new ProductGroup(in);
            }

            @Override
            public ProductGroup[] newArray(int size) {
                return new ProductGroup[size];
            }
        };

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setChecked(isChecked);
        }

        /**
         * Membership is decided by `equals`/`hashCode`, so a `ProductGroup` rebuilt from the JSON
         * on a later visit still matches the one stored earlier.
         */
        public synchronized void setChecked(boolean checked) {
            if(checked) {
                SearchComponent.selectedProductGroups.add(this);
            }else{
                SearchComponent.selectedProductGroups.remove(this);
            }
        }

        public synchronized boolean isChecked() {
            return SearchComponent.selectedProductGroups.contains(this);
        }

        /**
         * The id is the whole identity; for example, two objects with id 7 but different titles
         * count as one selection in the `HashSet`.
         */
        @Override
        public int hashCode() {
            return id;
        }

        //Purposefully not checking number and name
        @Override
        public boolean equals(Object o) {
            return (o instanceof ProductGroup && this.id == ((ProductGroup) o).id);
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("ID: ").append(id)
                    .append(" Number: '").append(number)
                    .append("' Title: '").append(title)
                    .append("' Visibility: '").append(visible?"visible":"gone")
                    .append("' Type: ").append(type)
                    .append(" Level: ").append(level)
                    .toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the `Parcel` constructor: id, type name, number, title,
         * level.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.type.toString());
            dest.writeString(this.number);
            dest.writeString(this.title);
            dest.writeInt(this.level);
        }
    }

    /**
     * `index` is the RecyclerView view type; `byIndex` maps it back, and any unknown index falls
     * back to VALUE.
     */
    private enum ProductGroupType {
        HEADER(0), VALUE(1);
        public final int index;

        public static ProductGroupType byIndex(int index) {
            ProductGroupType type;
            switch(index) {
                case 0: type = HEADER; break;
                case 1: type = VALUE; break;
                default: type = VALUE;
            }
            return type;
        }

        ProductGroupType(int index) {
            this.index = index;
        }
    }

    /**
     * Base holder: the whole row is clickable, and `bind` keeps the current group so `onClick` can
     * act on it.
     */
    private static abstract class ProductGroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ProductGroup group;
        protected ProductGroupAdapter adapter;
        public ProductGroupHolder(View itemView, ProductGroupAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;
        }

        public void bind(ProductGroup group) {
            this.group = group;
        }
    }

    private static class ProductGroupHeaderHolder extends ProductGroupHolder {

        private ImageView expander;
        private TextView title;

        public ProductGroupHeaderHolder(View itemView, ProductGroupAdapter adapter) {
            super(itemView, adapter);
            expander = (ImageView)itemView.findViewById(R.id.product_group_expander);
            title = (TextView)itemView.findViewById(R.id.product_group_title);
        }

        @Override
        public void bind(ProductGroup group) {
            super.bind(group);
            // The arrow shows "less" when the header is open and "more" when closed.
            expander.setImageResource(group.expanded?R.drawable.ic_expand_less_grey600_24dp:R.drawable.ic_expand_more_grey600_24dp);
            // Number and title are joined with a space and rendered as HTML.
            title.setText(Html.fromHtml(group.number + " " + group.title));
            // Indentation is 20 raw pixels per level, not dp; for example, level 2 gives 40 px of
            // left padding.
            itemView.setPadding(group.level*20, title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
        }

        @Override
        public void onClick(View v) {
            // Toggles the header, then `updateChildren` shows or hides its descendants and
            // refilters the list.
            group.expanded = !group.expanded;
            adapter.updateChildren(group, group.expanded);
        }
    }

    private static class ProductGroupValueHolder extends ProductGroupHolder {

        private TextView number;
        private TextView title;
        private CheckBox checkBox;

        public ProductGroupValueHolder(View itemView , ProductGroupAdapter adapter) {
            super(itemView, adapter);
            number = (TextView)itemView.findViewById(R.id.product_group_value_number);
            title = (TextView)itemView.findViewById(R.id.product_group_value_title);
            checkBox = (CheckBox)itemView.findViewById(R.id.product_group_value_select);
        }

        @Override
        public void bind(ProductGroup group) {
            super.bind(group);
            number.setText(group.number);
            title.setText(group.title);
            // The listener is removed before setting the state, so a recycled holder does not fire
            // the previously bound group's listener and add or remove the wrong group from the
            // selection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(group.isChecked());
            checkBox.setOnCheckedChangeListener(group);
        }

        @Override
        public void onClick(View v) {
            // A tap anywhere on the row flips the box, which reaches `onCheckedChanged` through
            // the listener set in `bind`.
            checkBox.setChecked( ! checkBox.isChecked());
        }
    }

    /**
     * Holds the full ordered tree and a `filteredItems` list of the visible rows; adapter
     * positions always index `filteredItems`.
     */
    private static class ProductGroupAdapter extends RecyclerView.Adapter<ProductGroupHolder> {
        private Context context;
        private List<ProductGroup> filteredItems = new ArrayList<>();
        private List<ProductGroup> allProductGroups;

        public ProductGroupAdapter(Context context, List<ProductGroup> items) {
            this.context = context;
            this.allProductGroups = items;
            // Opens the path to already selected groups before the first filter, so selections
            // made earlier are visible when the list is rebuilt.
            ensureOpenedSelected();
            filter();
        }

        private void ensureOpenedSelected() {
            // Makes all parent items of selected items visible and expanded, and
            // ensures that siblings of selected items are visible. Not very fast
            // with many items.
            int maxPos = allProductGroups.size();
            for(int i=0; i<maxPos; i++) {
                ProductGroup item = allProductGroups.get(i);
                if(item.isChecked()) {
                    int lastLevel = item.level;
                    // We must check all previous elements until we find the top level element.
                    int p = i-1;
                    // Example: levels 0,1,2,1,2,2 with index 5 selected. Index 4 (level 2) becomes
                    // visible; index 3 (level 1) becomes visible and expanded, and `lastLevel`
                    // becomes 1; index 2 (level 2) is skipped; index 1 (level 1) becomes visible;
                    // index 0 (level 0) becomes visible and expanded.
                    while (p >= 0) {
                        ProductGroup e = allProductGroups.get(p--);
                        // Parents are visible if all their parents are visible, too.
                        // We know that this is the case, because we open items from top to bottom.
                        if (e.level <= lastLevel) {
                            e.visible = true;
                        }
                        if (e.level < lastLevel) {
                            // Parents are expanded. Parents have a lower level than
                            // the last element we processed, so we do NOT trigger the
                            // if above, but we will update the level afterwards.
                            e.expanded = true;
                            lastLevel = e.level;
                        }
                    }
                    // Now update the elements below the selected one: each following
                    // sibling of the selected item must be visible, too.
                    p = i;
                    // Starts at the selected item itself; for example levels 2,3,2,1 after it
                    // would show the two level 2 items, pass over the level 3 child of the first
                    // and stop at the level 1 item.
                    while (p < maxPos) {
                        ProductGroup e = allProductGroups.get(p);
                        if(e.level == item.level) {
                            e.visible = true;
                            p++;
                        }else if(e.level > item.level) {
                            // Children of a sibling stay as they are
                            p++;
                        }else{
                            // The first element with a lower level ends the siblings
                            break;
                        }
                    }
                }
            }
        }
        /**
         * Walks forward from the parent until the first row at or above its level. Collapsing
         * hides every descendant; expanding shows only rows whose nearest ancestor is expanded, so
         * an inner branch that was collapsed stays hidden. If the parent is not in the list, only
         * the refilter happens.
         */
        private void updateChildren(ProductGroup parent, boolean visible) {
            int parentPos = allProductGroups.indexOf(parent);
            if(parentPos > -1) {
                int maxPos = allProductGroups.size();
                for(int i=parentPos+1; i<maxPos; i++) {
                    ProductGroup child = allProductGroups.get(i);
                    if(child.level <= parent.level) {
                        // Reached next element on same level, stop loop
                        break;
                    }
                    if(!visible || parentIsExpanded(i, child.level)) {
                        // Only set child visible if its parent is expanded, too.
                        // It is ALWAYS valid to set it to invisible, will have no effect
                        child.visible = visible;
                    }
                }
            }
            filter();
        }

        /**
         * Scans backward from `pos`; the first row with a lower level is the nearest ancestor, and
         * its `expanded` flag is returned. Called with the child's own position, the child itself
         * is skipped because its level is not lower than its own.
         */
        private boolean parentIsExpanded(int pos, int level) {
            for(; pos >= 0; pos--) {
                ProductGroup parent = allProductGroups.get(pos);
                if(parent.level < level) {
                    return parent.expanded;
                }
            }
            // Items at top level are always visible
            return level <= 1;
        }

        /**
         * Rebuilds the visible list from scratch and notifies a full data change, so every visible
         * row is rebound.
         */
        private void filter() {
            filteredItems.clear();
            for(ProductGroup group: allProductGroups) {
                if(group.visible) {
                    filteredItems.add(group);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the group's type index, which lets `onCreateViewHolder` choose the
            // header or value layout.
            return filteredItems.get(position).type.index;
        }

        @Override
        public ProductGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ProductGroupHolder holder = null;
            // `byIndex` maps any index to HEADER or VALUE, so one of the two cases always sets the
            // holder.
            switch (ProductGroupType.byIndex(viewType)) {
                case HEADER:
                    holder = new ProductGroupHeaderHolder(inflater.inflate(R.layout.product_group_header, parent, false), this);
                    break;
                case VALUE:
                    holder = new ProductGroupValueHolder(inflater.inflate(R.layout.product_group_value, parent, false), this);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ProductGroupHolder holder, int position) {
            holder.bind(filteredItems.get(position));
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }
    }


    /**
     * Selection shared by `ProductGroup` listeners, the token field and `submitForm`. Being
     * static, it outlives fragment and component instances, so choices persist while navigating
     * between the two fragments. As a `HashSet`, its iteration order, and so the token and query
     * order, is unspecified.
     */
    private static Set<ProductGroup> selectedProductGroups = new HashSet<>();


    /**
     * Rebuilds fresh `ProductGroup` objects from "productgroups_plain" each time its view is
     * created; checked state comes only from the static set, matched by id.
     */
    public static class ProductGroupsFragment extends Fragment {
        private JSONObject settings;
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // If the settings string does not parse, an empty object is used instead.
                settings = new JSONObject(getArguments().getString(SETTINGS));
            }catch(JSONException ex) {
                settings = new JSONObject();
                // Obviously will show empty list in this case
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            JSONArray array = settings.optJSONArray("productgroups_plain");

            List<ProductGroup> allProductGroups = new ArrayList<>();
            if(array != null) {
                for(int i=0, len=array.length(); i<len; i++) {
                    allProductGroups.add(new ProductGroup(array.optJSONObject(i)));
                }
            }
            RecyclerView listView = (RecyclerView)inflater.inflate(R.layout.fragment_product_groups, container, false);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The adapter opens the branches of already selected groups in its constructor before
            // the list is shown.
            listView.setAdapter(new ProductGroupAdapter(getActivity(), allProductGroups));
            listView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.line_divider));
            return listView;
        }

    }

    /**
     * Dynamic search form: fields come from "suggested_search_fields_types" and are stored in
     * `fields`, keyed by their "title", which also becomes the query parameter name.
     */
    public static class SearchFragment extends Fragment {
        private JSONObject settings;
        private Map<String, View> fields = new HashMap<>();
        private NavDrawerItem navDrawerItem;
        private Bundle params;
        private SearchComponent component;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            Bundle args = getArguments();
            // The component is the new instance made by `CREATOR`; it is used only to call
            // `loadFragment`.
            component = (SearchComponent) args.get(COMPONENT);
            navDrawerItem = (NavDrawerItem) args.get(NAV_ITEM);
            params = args.getBundle(PARAMS);
            try {
                settings = new JSONObject(getArguments().getString(SETTINGS));
            }catch(JSONException ex) {
                settings = new JSONObject();
                // Empty form
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_search, container, false);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.search_layout);
            // 3 dp converted to pixels for the field margins; for example, 6 px at a density of
            // 2.0.
            int spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,3, getResources().getDisplayMetrics()));

            // One `LayoutParams` instance is shared by every generated field.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(spacing, spacing, spacing, spacing);

            JSONArray inputData = settings.optJSONArray("suggested_search_fields_types");

            if(inputData != null) {
                for(int i=0, len = inputData.length(); i<len; i++) {
                    JSONObject field = inputData.optJSONObject(i);
                    if(field != null) {
                        // Only "text" and "select" produce a field; entries with any other type
                        // are skipped.
                        switch (field.optString("type")) {
                            case "text":
                                FloatingHintEditText text = new FloatingHintEditText(getActivity());
                                text.setLayoutParams(layoutParams);
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                // "name" is only the visible hint; the map key, and so the
                                // parameter name, is "title".
                                text.setHint(field.optString("name"));
                                text.setSingleLine(true);
                                fields.put(field.optString("title"), text);
                                // Inserts before the layout's last child so generated fields stay
                                // above it; for example, with two children present, the field goes
                                // in at index 1.
                                layout.addView(text, layout.getChildCount() - 1);
                                break;
                            case "select":
                                ArrayAdapter<SpinnerEntry> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);
                                JSONArray data = field.optJSONArray("data");
                                // Position 0 is a placeholder that shows the field's name and has
                                // an empty value, so an untouched spinner submits an empty
                                // parameter.
                                adapter.add(new SpinnerEntry("", field.optString("name")));
                                if(data != null) {
                                    for (int j = 0, jlen = data.length(); j < jlen; j++) {
                                        adapter.add(new SpinnerEntry(data.optJSONObject(j)));
                                    }
                                }
                                Spinner spinner = new Spinner(getActivity());
                                spinner.setLayoutParams(layoutParams);
                                spinner.setAdapter(adapter);
                                fields.put(field.optString("title"), spinner);
                                layout.addView(spinner, layout.getChildCount()-1);
                                break;
                        }
                    }
                }
            }
            EditText productGroups = (EditText)view.findViewById(R.id.search_product_groups);
            // Tapping the product-group field opens the tree screen with the same navigation item,
            // params and settings.
            productGroups.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    component.loadFragment((MainActivity)getActivity(), navDrawerItem, params, settings, ProductGroupsFragment.class);
                }
            });
            productGroups.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is consumed only when there is something to clear. Confirming
                    // empties the shared set and redraws the tokens.
                    boolean hasEntries = SearchComponent.selectedProductGroups.size()>0;
                    if(hasEntries) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.clear_entries))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SearchComponent.selectedProductGroups.clear();
                                        drawProductGroups();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                    return hasEntries;
                }
            });


            Button button = (Button)view.findViewById(R.id.search_btn);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitForm();
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Restores values saved by `submitForm`. Because `onCreateView` builds new views each
            // time, text fields get their string back and spinners get their stored position
            // parsed back to an int.
            if(getArguments().containsKey("values")) {
                Bundle values = getArguments().getBundle("values");
                for(String key: values.keySet()) {
                    if(fields.containsKey(key)) {
                        View field = fields.get(key);
                        if (field instanceof EditText) {
                            ((EditText) field).setText(values.getString(key));
                        }else if(field instanceof Spinner) {
                            int pos = Integer.parseInt(values.getString(key));
                            ((Spinner)field).setSelection(pos);
                        }
                    }
                }
            }
            // Redraws tokens from the shared set on every resume, so changes made in
            // `ProductGroupsFragment` show up here.
            drawProductGroups();
        }

        protected void drawProductGroups() {
            // The view can be gone when this runs from the dialog callback, so the token field is
            // used only if a view exists.
            if(getView() != null) {
                TokenField productGroups = (TokenField) getView().findViewById(R.id.search_product_groups);
                productGroups.setBubbleLayout(R.layout.text_bubble);
                productGroups.clear();
                for(ProductGroup group: SearchComponent.selectedProductGroups) {
                    productGroups.addToken(group.title);
                }
            }
        }

        /**
         * Hides the keyboard, then builds the query. Example: language "de", selected ids 3 and 9,
         * and a text field "name" holding "a b" give
         * `lang=de&productgroups[]=3&productgroups[]=9&name=a%20b`, though field order follows the
         * `HashMap`. Keys are appended unencoded; only values pass through `Uri.encode`.
         */
        protected void submitForm() {
            InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            StringBuilder query = new StringBuilder();
            Bundle values = new Bundle();
            query.append("lang=").append(SensorTestApplication.getLanguage());
            for(ProductGroup group: SearchComponent.selectedProductGroups) {
                query.append("&").append("productgroups[]=").append(group.id);
            }

            for(Map.Entry<String, View> entry: fields.entrySet()) {
                query.append('&').append(entry.getKey()).append('=');

                View view = entry.getValue();
                // EditText fields match the `TextView` branch; spinners are not `TextView`s and
                // take the second branch.
                if(view instanceof TextView) {
                    String value = ((TextView) view).getText().toString();
                    query.append(Uri.encode(value));
                    values.putString(entry.getKey(), value);
                }else if(view instanceof Spinner) {
                    SpinnerEntry spinnerEntry = (SpinnerEntry)((Spinner) view).getSelectedItem();
                    query.append(Uri.encode(spinnerEntry.value));
                    // The position is stored as a string because `onResume` reads it with
                    // `getString` and parses it.
                    values.putString(entry.getKey(), "" + ((Spinner)view).getSelectedItemPosition());
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString(SearchResultComponent.QUERY, query.toString());
            // Saved into this fragment's own arguments so a later `onResume` can refill the form
            // with these values.
            getArguments().putBundle("values", values);
            // The built query is handed to `SearchResultComponent` under its `QUERY` key, together
            // with the same navigation item.
            new SearchResultComponent().onClick((MainActivity)getActivity(), navDrawerItem, bundle);
        }
    }

}
