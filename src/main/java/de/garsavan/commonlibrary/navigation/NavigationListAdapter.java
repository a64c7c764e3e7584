package de.garsavan.commonlibrary.navigation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import de.garsavan.commonlibrary.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the navigation drawer: sections and menu items, in menu order. Items added later by a
 * NavItemFactory are inserted after a given row; the selection stays on the same item.
 */
public class NavigationListAdapter extends RecyclerView.Adapter<NavDrawerItem.Holder> {

    private static int nextItemID = 0;

    private final MainActivity context;
    private final List<NavDrawerItem> items = new ArrayList<>();
    private NavDrawerItem selectedItem;
    private int selected = -1;

    public NavigationListAdapter(MainActivity context) {
        this.context = context;
    }

    /**
     * Ids shared by every item of the drawer, so each one is unique.
     */
    public static synchronized int getNextItemID() {
        return nextItemID++;
    }

    public Context getContext() {
        return context;
    }

    public int getSelected() {
        return selected;
    }

    public void add(NavDrawerItem item) {
        items.add(item);
    }

    public void addAfter(NavDrawerItem item, NavDrawerItem previous) {
        items.add(items.indexOf(previous) + 1, item);
    }

    /**
     * Called by a factory once its items are in: rows may have moved below the selected item.
     */
    public void readyCheck(NavItemFactory factory) {
        selected = items.indexOf(selectedItem);
        notifyDataSetChanged();
    }

    /**
     * Opens the item at the position; an item that opens something becomes the selected one and
     * the drawer closes.
     */
    public void onClick(int position, MainActivity activity) {
        NavDrawerItem item = items.get(position);
        if (item.onClick(activity)) {
            selectedItem = item;
            selected = position;
            activity.setCurrentNavItem(item);
            activity.getNavigationDrawerFragment().closeDrawer();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof NavDrawerMenuSection
                ? NavDrawerItem.MENU_TYPE_SECTION : NavDrawerItem.MENU_TYPE_ITEM;
    }

    @Override
    public NavDrawerItem.Holder onCreateViewHolder(ViewGroup parent, int type) {
        return NavDrawerItem.createHolder(this, parent, type);
    }

    @Override
    public void onBindViewHolder(NavDrawerItem.Holder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
