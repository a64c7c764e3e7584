/*
 * Holds the data for one navigation drawer entry: an id, a title, an icon resource, a color
 * resource id and an optional parent section. Subclasses decide what a click does through onClick.
 * The fields are written to a Parcel in a fixed order, and the Parcel constructor reads them back
 * in that same order. createHolder picks a Holder subclass by view type. Holder.bind stores the
 * item and its position, and Holder.onClick passes that position back to the
 * NavigationListAdapter.
 */
package de.garsavan.commonlibrary.navigation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.garsavan.commonlibrary.MainActivity;
import de.prilevia.app.R;

/**
 * Diverse Navigation Items for adding them to the {@see RecyclerView} of the {@see NavigationFragment}
 */
public abstract class NavDrawerItem implements Parcelable {

    /**
     * View types that createHolder switches on; any other value makes createHolder return null.
     */
    public static final int MENU_TYPE_SECTION = 0;
    public static final int MENU_TYPE_ITEM = 1;

    private int icon;
    private int colorId;
    private String title;
    private int id;
    /**
     * parent section of this item
     */
    private NavDrawerMenuSection section;
    /**
     * Lazily filled cache for getColorDrawable; it is not written to the Parcel, so after a
     * restore it is rebuilt on the first call.
     */
    private ColorDrawable colorDrawable = null;

    public NavDrawerItem(int id, String title, int icon, int colorId) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.colorId = colorId;
    }

    public NavDrawerItem(int id, String title, int icon, int colorId, NavDrawerMenuSection section) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.section = section;
        this.colorId = colorId;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, title, icon, section, colorId;
     * changing one side without the other misreads every later field.
     */
    protected NavDrawerItem(Parcel p) {
        id = p.readInt();
        title = p.readString();
        icon = p.readInt();
        section = p.readParcelable(getClass().getClassLoader());
        colorId = p.readInt();
    }

    public NavDrawerMenuSection getSection() {
        return section;
    }

    public void setSection(NavDrawerMenuSection section) {
        this.section = section;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getColorId() {
        return colorId;
    }

    /**
     * Loads the drawable once and reuses it; with colorId 0 or below nothing is loaded and null is
     * returned. The cast fails unless the resource resolves to a ColorDrawable.
     */
    public ColorDrawable getColorDrawable(Context context){
        if(colorId > 0 && colorDrawable == null)
            colorDrawable = (ColorDrawable) context.getResources().getDrawable(colorId);

        return colorDrawable;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public abstract boolean onClick(MainActivity activity);

    /**
     * Needed to create a new {@see Holder} for the {@see NavigationListAdapter}
     * @param adapter
     * @param parent
     * @param type
     * @return
     */
    public static Holder createHolder(NavigationListAdapter adapter, ViewGroup parent, int type) {
        Holder view = null;
        LayoutInflater inflater = LayoutInflater.from(adapter.getContext());
        // Only the two menu types are handled; for any other type no case matches and null is
        // returned.
        switch (type) {
            case MENU_TYPE_SECTION:
                view = new NavDrawerMenuSection.Holder(
                        adapter,
                        inflater.inflate(R.layout.drawer_nav_section, parent, false)
                );
                break;

            case MENU_TYPE_ITEM:
                view = new NavDrawerMenuItem.Holder(
                        adapter,
                        inflater.inflate(R.layout.drawer_nav_item, parent, false)
                );
                break;
        }
        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int i) {
        dst.writeInt(id);
        dst.writeString(title);
        dst.writeInt(icon);
        // The parent section is written as a nested Parcelable, so its own fields and parent are
        // written with it; a null section is written as null.
        dst.writeParcelable(section, 0);
        dst.writeInt(colorId);
    }

    public static abstract class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected NavDrawerItem item;
        protected int position;
        protected NavigationListAdapter adapter;

        public Holder(NavigationListAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            this.itemView.setOnClickListener(this);
        }

        /**
         * Runs on every bind, so a recycled view gets its highlight recomputed instead of keeping
         * the one from its previous position.
         */
        public void bind(NavDrawerItem drawerItem, int position) {
            this.item = drawerItem;
            this.position = position;
            // highlight selected
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Activated state is used on Honeycomb and later and selected state on older
                // versions; both come from comparing this position with the adapter's selected
                // position.
                itemView.setActivated(adapter.getSelected() == position);
            } else {
                itemView.setSelected(adapter.getSelected() == position);
            }


        }

        @Override
        public void onClick(View view) {
            // Uses the position saved by the last bind, and casts the adapter's context, which
            // must therefore be a MainActivity.
            adapter.onClick(position, (MainActivity) adapter.getContext());
        }
    }
}
