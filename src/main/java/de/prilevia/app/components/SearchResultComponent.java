/*
 * Shows search results from a signed GET request as a list split into up to two tabs, one for
 * exhibitors and one for product groups. Each tab exists only if the first response reports a
 * positive total count for it. parseJSON keeps every tab's items, total count and paging cursor in
 * its own cached page, and only the selected tab's items go into the shared list adapter.
 * Switching tabs, or recreating the view, refills the adapter from those cached pages. The
 * selected type also picks the row layout and the click action, and the active tab index is kept
 * in the arguments bundle.
 */
package de.prilevia.app.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.ListComponent;
import de.garsavan.commonlibrary.views.SlidingTabLayout;
import de.prilevia.app.R;
import de.prilevia.app.network.SignedRequestLoader;
import de.prilevia.app.utils.Notepad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultComponent extends ListComponent {

    /**
     * Unparcelling builds a fresh component with no tabs or cached pages; nothing is read from the
     * parcel.
     */
    public static final Creator<SearchResultComponent> CREATOR = new Creator<SearchResultComponent>() {
        @Override
        public SearchResultComponent createFromParcel(Parcel parcel) {
            return new SearchResultComponent();
        }

        @Override
        public SearchResultComponent[] newArray(int size) {
            return new SearchResultComponent[size];
        }
    };

    /**
     * Argument key for the query string that createLoader appends to the search URL, e.g.
     * "productgroups[]=12" after a product group row is clicked.
     */
    public static final String QUERY = "SearchResultComponent.query";

    /**
     * Tabs in display order, so tab bar position i maps to tabTypes.get(i); null until the first
     * response is parsed, which is how parseJSON knows to build them.
     */
    private List<Type> tabTypes;
    /**
     * Type of the selected tab; decides which cached page feeds the adapter, which row layout
     * createItemView inflates and what a click opens.
     */
    private Type type;
    /**
     * One cached page per tab type, filled by parseJSON whether or not that tab is shown.
     */
    private Map<Type,SearchResultPage> entries = new HashMap<Type, SearchResultPage>();

    private SlidingTabLayout tabs;

    /**
     * Adapter last handed over by the list; selectTab writes into this one.
     */
    private EntryList.ListAdapter adapter;

    @Override
    public View createListView(EntryList parent, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        tabs = (SlidingTabLayout) view.findViewById(R.id.search_result_tabs);
        tabs.setSelectedIndicatorColors(parent.getResources().getColor(R.color.tab_indicator_color));
        tabs.setVisibility(View.GONE);
        tabs.setOnTabChangedListener(new SlidingTabLayout.OnTabChanged() {
            @Override
            public void onTabChanged(int position) {
                selectTab(position);
            }
        });
        // On view recreation the tabs already exist, so the bar is rebuilt from them instead of
        // waiting for another response.
        if(tabTypes != null) {
            String[] tabNames = new String[tabTypes.size()];
            int i = 0;
            for(Type type : tabTypes) {
                tabNames[i++] = type.getTitle(parent.getActivity());
            }
            tabs.setTabs(tabNames);
            // A single tab leaves nothing to switch, so the bar is shown only when both types had
            // results.
            tabs.setVisibility(tabNames.length > 1 ? View.VISIBLE : View.GONE);
            // With no results of either kind there is no tab, and type stays null.
            if(tabTypes.size() > 0) {
                type = tabTypes.get(0);
            }
        }

        Bundle arguments = getArguments();
        // Restores the tab position that selectTab stored before the view was recreated.
        if(arguments.containsKey("active_tab")) {
            tabs.setCurrentTab(arguments.getInt("active_tab"));
        }
        return view;
    }

    @Override
    public void onAfterActivityCreated(Context context, EntryList.ListAdapter listAdapter) {
        // Refills a fresh adapter from the cache of the selected tab, so already loaded items and
        // the paging cursor are not lost. The adapter is kept, so that selectTab refills this one.
        adapter = listAdapter;
        if(type != null) {
            if(entries.size() > 0) {
                SearchResultPage entry = entries.get(type);
                if(entry != null) {
                    listAdapter.addAllItems(entry.entries);
                    listAdapter.setTotalItemCount(entry.totalCount);
                    listAdapter.setNext(entry.next);
                }
            }
        }
    }

    protected void selectTab(int position) {
        // Positions follow tabTypes order, so position 1 means PRODUCT_GROUP only when both types
        // had results.
        type = tabTypes.get(position);
        // Stored in the arguments so createListView can restore the tab after recreation.
        getArguments().putInt("active_tab", position);
        SearchResultPage entry = entries.get(type);
        // The cursor and the total count are the tab's own; the list and its counter are told
        // once the items are in.
        adapter.clear();
        adapter.setTotalItemCount(entry.totalCount);
        adapter.setNext(entry.next);
        for(JSONObject e : entry.entries) {
            adapter.addItem(e);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void parseJSON(Context context, JSONObject jsonObject, EntryList.ListAdapter listAdapter) {
        adapter = listAdapter;
        // Only the first response sets up tabs; later pages reuse them. Example:
        // exhibitors_total_count 5 and product_groups_total_count 0 give a single EXHIBITOR tab, a
        // hidden bar and type EXHIBITOR.
        if (tabTypes == null) {
            List<String> tabNames = new ArrayList<String>();
            tabTypes = new ArrayList<Type>();
            if (jsonObject.optInt("exhibitors_total_count") > 0) {
                tabTypes.add(Type.EXHIBITOR);
                entries.put(Type.EXHIBITOR, new SearchResultPage());
                tabNames.add(Type.EXHIBITOR.getTitle(context));
            }
            if (jsonObject.optInt("product_groups_total_count") > 0) {
                tabTypes.add(Type.PRODUCT_GROUP);
                entries.put(Type.PRODUCT_GROUP, new SearchResultPage());
                tabNames.add(Type.PRODUCT_GROUP.getTitle(context));
            }
            tabs.setTabs(tabNames);
            tabs.setVisibility(tabNames.size() > 1 ? View.VISIBLE : View.GONE);
            if(tabTypes.size()>0) {
                type = tabTypes.get(0);
            }
        }

        if(tabTypes.size() > 0) {
            // One response carries a section for each type, so every cached page is updated from
            // it. A page whose next is -1 is finished and skipped, which keeps its items from
            // being appended again when later pages arrive for the other type.
            for(Map.Entry<Type,SearchResultPage> e : entries.entrySet()) {
                Type type = e.getKey();
                SearchResultPage entry = e.getValue();
                if(entry.next > -1) {
                    JSONObject data = jsonObject.optJSONObject(type.getFieldName());
                    // The total count is replaced by the value from the latest response.
                    entry.totalCount = data.optInt("items_total_count");
                    JSONArray array = data.optJSONArray("items");
                    if(array != null) {
                        int len = array.length();
                        for(int i=0; i<len; i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item != null) {
                                entry.entries.add(item);
                                // Items of the other tab stay only in the cache until selectTab
                                // copies them into the adapter.
                                if (type == this.type) {
                                    adapter.addItem(item);
                                }
                            }
                        }
                    }
                    // A missing page object or a missing "next" both set -1, which ends paging for
                    // this type. Example: {"page":{"next":20}} sets next to 20, and createLoader
                    // later sends start=20.
                    JSONObject page = data.optJSONObject("page");
                    if(page != null) {
                        entry.next = page.optInt("next", -1);
                    } else {
                        entry.next = -1;
                    }
                    // The adapter's count and cursor always follow the shown tab, since
                    // createLoader reads the cursor from the adapter.
                    if(type == this.type) {
                        adapter.setTotalItemCount(entry.totalCount);
                        adapter.setNext(entry.next);
                    }
                }
            }
        }
    }

    @Override
    public void handleItemClick(Context context, int position, JSONObject item, Bundle args) {
        // A product group row opens a new search restricted to that group's Nom_ID; an exhibitor
        // row opens the exhibitor's detail by FI_ID.
        if(type == Type.PRODUCT_GROUP) {
            Bundle arguments = new Bundle();
            arguments.putString(QUERY, "productgroups[]=" + item.optInt("Nom_ID"));
            new SearchResultComponent().onClick((MainActivity) context, getNavDrawerItem(), arguments);
        } else if(type == Type.EXHIBITOR) {
            Bundle arguments = new Bundle();
            arguments.putInt(ExhibitorComponent.ID, item.optInt("FI_ID"));
            new ExhibitorComponent().onClick((MainActivity) context, getNavDrawerItem(), arguments);
        }
    }

    @Override
    public Loader<JSONObject> createLoader(Context context, EntryList.ListAdapter adapter) {
        // Example: cursor 20 and query "productgroups[]=12" request
        // "search?start=20&productgroups[]=12".
        return new SignedRequestLoader(context, Request.Method.GET, "search?start=" + adapter.getNext() + "&"+getArguments().getString(QUERY));
    }

    @Override
    public int getItemViewType(int position) {
        // All rows in the list use the selected tab's layout, so the view type is the tab index;
        // with no tabs there is the single type 0, matching getViewTypeCount.
        return tabs.getCount() > 0 ? tabs.getCurrentTab() : 0;
    }

    @Override
    public int getViewTypeCount() {
        int count = tabs.getCount();
        return count > 0 ? count : 1;
    }

    @Override
    public View createItemView(final Context context, int position, final JSONObject item, View convertView, ViewGroup parent) {
        if(type == Type.EXHIBITOR) {
            final ExhibitorHolder holder;
            // The tag check rejects a recycled product group row, which then is inflated anew.
            if (convertView != null && convertView.getTag() instanceof ExhibitorHolder) {
                holder = (ExhibitorHolder) convertView.getTag();
            } else {
                holder = new ExhibitorHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.exhibitor_entry, parent, false);
                convertView.setTag(holder);

                holder.name = (TextView) convertView.findViewById(R.id.exhibitor_name);
                holder.hall = (TextView) convertView.findViewById(R.id.exhibitor_hall);
                holder.address = (TextView) convertView.findViewById(R.id.exhibitor_address);
                holder.notepadStatus = (ImageView) convertView.findViewById(R.id.exhibitor_favorite_button);
                holder.fairnewsStatus = (ImageView) convertView.findViewById(R.id.exhibitor_news);
                holder.clickHandler = convertView.findViewById(R.id.exhibitor_click_handler);
            }

            // Joins the non-null name parts Firma0 to Firma2, each followed by a space. Example:
            // Firma0 "North", Firma1 null, Firma2 "Works" give "North Works ".
            final StringBuilder companyStr = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                if (item.isNull("Firma" + i)) {
                    continue;
                }
                companyStr.append(item.optString("Firma" + i));
                companyStr.append(' ');
            }

            final int id = item.optInt("FI_ID");
            // Toggles this exhibitor in the notepad, shows a toast and swaps the icon; the same
            // listener serves both the icon and the row's click area.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Notepad.contains(id)) {
                        Notepad.remove(id);
                        Toast.makeText(context, context.getString(R.string.exhibitor_removed_from_notepad, ExhibitorComponent.getCompanyTitle(item)), Toast.LENGTH_SHORT).show();
                        holder.notepadStatus.setImageResource(R.drawable.navigation_fav_button);
                    } else {
                        Notepad.add(id, item);
                        Toast.makeText(context, context.getString(R.string.ehxibitor_added_to_notepad, ExhibitorComponent.getCompanyTitle(item)), Toast.LENGTH_SHORT).show();
                        holder.notepadStatus.setImageResource(R.drawable.navigation_fav_button_a);
                    }
                }
            };
            holder.name.setText(companyStr.toString());
            holder.hall.setText(context.getString(R.string.exhibitor_stand, item.optString("hall"), item.optString("Stand")));
            // Falls back to Land_Alt when Land is null, e.g. "12345 Town (DE)".
            holder.address.setText(item.optString("Plz") + " " + item.optString("Ort") + " (" + (item.isNull("Land") ? item.optString("Land_Alt") : item.optString("Land")) + ")");
            // Set on every bind, since a recycled row still shows the icon of its previous
            // exhibitor.
            holder.notepadStatus.setImageResource(Notepad.contains(id) ? R.drawable.navigation_fav_button_a : R.drawable.navigation_fav_button);
            holder.notepadStatus.setOnClickListener(clickListener);
            holder.clickHandler.setOnClickListener(clickListener);
            holder.fairnewsStatus.setVisibility(item.optInt("fairnews_count") > 0 ? View.VISIBLE : View.GONE);
        } else if(type == Type.PRODUCT_GROUP) {
            ProductGroupHolder holder;
            if (convertView != null && convertView.getTag() instanceof ProductGroupHolder) {
                holder = (ProductGroupHolder) convertView.getTag();
            } else {
                holder = new ProductGroupHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.product_group_entry, parent, false);
                convertView.setTag(holder);
                holder.number = (TextView) convertView.findViewById(R.id.product_group_value_number);
                holder.title = (TextView) convertView.findViewById(R.id.product_group_value_title);
            }
            holder.number.setText(item.optString("Nom_Nr"));
            holder.title.setText(item.optString("Bezeichnung"));
        }
        return convertView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Cached results of one tab; next starts at 0 for the first request and becomes -1 once no
     * further page exists.
     */
    private class SearchResultPage {
        private int totalCount = 0;
        private List<JSONObject> entries = new ArrayList<JSONObject>();
        private int next = 0;
    }

    private class ExhibitorHolder {
        private TextView name, hall;
        private TextView address;
        private ImageView notepadStatus;
        private ImageView fairnewsStatus;
        private View clickHandler;
    }

    private class ProductGroupHolder {
        private TextView number;
        private TextView title;
    }

    /**
     * Each type names its tab title resource and the response field holding its section, read by
     * parseJSON through getFieldName.
     */
    private enum Type {
        EXHIBITOR(R.string.tab_exhibitors, "exhibitors", true),
        PRODUCT_GROUP(R.string.tab_product_groups, "product_groups", false);

        private int stringResource;
        private boolean canBePaginated;
        private String fieldName;

        private Type(int stringResource, String fieldName, boolean canBePaginated) {
            this.stringResource = stringResource;
            this.fieldName      = fieldName;
            this.canBePaginated = canBePaginated;
        }

        public String getTitle(Context context) {
            return context.getString(stringResource);
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
