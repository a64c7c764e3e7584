/*
 * A header entry in the navigation list whose click does nothing and returns false. Its createItem
 * methods build NavDrawerMenuItem entries with this section as parent and ids taken from
 * NavigationListAdapter.getNextItemID. It restores through CREATOR, reusing the base class parcel
 * layout. Its Holder shows the title and hides the icon view when there is no icon.
 */
package de.garsavan.commonlibrary.navigation;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.prilevia.app.R;

/**
 * For showing headers in the Navigation
 */
public class NavDrawerMenuSection extends NavDrawerItem implements Parcelable {

    /**
     * A top-level section with no parent section.
     */
    public NavDrawerMenuSection(int id, String title, int icon, int color) {
        super(id, title, icon, color);
    }

    public NavDrawerMenuSection(int id, String title, int icon, int color, NavDrawerMenuSection section) {
        super(id, title, icon, color, section);
    }

    protected NavDrawerMenuSection(Parcel in) {
        super(in);
    }

    /**
     * Each call takes a fresh id from NavigationListAdapter.getNextItemID and sets this section as
     * the parent; the new item is only returned here and is not added to any list.
     */
    public NavDrawerMenuItem createItem(String title, int icon, int color, Component component) {
        return new NavDrawerMenuItem(
                NavigationListAdapter.getNextItemID(), title, icon, color, this, component);
    }

    /**
     * Instantiates the component class through its public no-argument constructor;
     * InstantiationException and IllegalAccessException are passed on to the caller.
     */
    public NavDrawerMenuItem createItem(String title, int icon, int color, Class<? extends Component> component) throws InstantiationException, IllegalAccessException {
        return new NavDrawerMenuItem(
                NavigationListAdapter.getNextItemID(), title, icon, color, this, component);
    }

    /**
     * Returns false, whereas NavDrawerMenuItem returns true after handing the click to its
     * component.
     */
    @Override
    public boolean onClick(MainActivity activity) {
        // don't do anything when clicking on a section
        return false;
    }

    /**
     * Needed by Parcel to rebuild sections, for example when NavDrawerItem's constructor reads an
     * item's parent section.
     */
    public static final Parcelable.Creator<NavDrawerMenuSection> CREATOR = new Parcelable.Creator<NavDrawerMenuSection>() {
        @Override
        public NavDrawerMenuSection createFromParcel(Parcel in) {
            return new NavDrawerMenuSection(in);
        }

        @Override
        public NavDrawerMenuSection[] newArray(int size) {
            return new NavDrawerMenuSection[size];
        }
    };

    /**
     * Holder class for the {@see RecyclerView} which contains a {@see NavDrawerItem}
     */
    public static class Holder extends NavDrawerItem.Holder {

        private TextView title;
        private ImageView icon;

        public Holder(NavigationListAdapter adapter, View itemView) {
            super(adapter, itemView);
            title = (TextView) itemView.findViewById(R.id.navigation_section_title);
            icon = (ImageView) itemView.findViewById(R.id.navigation_section_icon);
        }

        @Override
        public void bind(NavDrawerItem drawerItem, int position) {
            super.bind(drawerItem, position);

            title.setText(drawerItem.getTitle());
            // Icon id 0 counts as no icon; the view is hidden rather than left as it was, so a
            // recycled view does not show an earlier icon.
            if (drawerItem.getIcon() > 0) {
                icon.setImageResource(drawerItem.getIcon());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }
}
