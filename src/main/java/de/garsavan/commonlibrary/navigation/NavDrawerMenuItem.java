package de.garsavan.commonlibrary.navigation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.prilevia.app.R;

/**
 * Menu item in the {@see NavigationFragment}, handling the RecyclerView objects
 */
public class NavDrawerMenuItem extends NavDrawerItem {

    private Component component;
    private Bundle params = new Bundle();

    public NavDrawerMenuItem(int id, String title, int icon, int color, NavDrawerMenuSection section, Component component) {
        super(id, title, icon, color, section);
        this.component = component;
    }

    public NavDrawerMenuItem(int id, String title, int icon, int color, NavDrawerMenuSection section, Class<? extends Component> component) throws InstantiationException, IllegalAccessException {
        super(id, title, icon, color, section);
        this.component = component.newInstance();
    }

    protected NavDrawerMenuItem(Parcel in) {
        // The component class name and then the params follow the base fields, matching
        // writeToParcel.
        super(in);
        try {
            // The component is rebuilt from its class name with its no-argument constructor, so
            // its state is not restored. If that fails, component stays null and getCounter and
            // onClick throw.
            this.component = (Component) Class
                    .forName(in.readString())
                    .newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        params = in.readBundle(getClass().getClassLoader());
    }

    public int getCounter() {
        return component.getCount();
    }

    public Component getComponent() {
        return component;
    }

    public Bundle getExtras() {
        return params;
    }

    public void addParam(String name, String value) {
        params.putString(name, value);
    }

    @Override
    public boolean onClick(MainActivity activity) {
        // Clears the back stack first so the component's fragment replaces the existing screens
        // and is not stacked on them.
        activity.clearBackStack();
        component.onClick(activity, this, this.params);
        return true;
    }


    public static final Parcelable.Creator<NavDrawerMenuItem> CREATOR = new Parcelable.Creator<NavDrawerMenuItem>() {
        @Override
        public NavDrawerMenuItem createFromParcel(Parcel in) {
            return new NavDrawerMenuItem(in);
        }

        @Override
        public NavDrawerMenuItem[] newArray(int size) {
            return new NavDrawerMenuItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dst, int i) {
        super.writeToParcel(dst, i);
        // Of the component only the class name is written; it must have a public no-argument
        // constructor for restoring to work.
        dst.writeString(component.getClass().getName());
        // Components put this item and themselves into the params on a click; those are left
        // out, as they would write each other without end.
        Bundle paramsWithout = new Bundle(params);
        for (String key : params.keySet()) {
            if (params.get(key) == this || params.get(key) == component) {
                paramsWithout.remove(key);
            }
        }
        dst.writeBundle(paramsWithout);
    }


    /**
     * Holder class for the {@see RecyclerView} which contains a {@see NavDrawerItem}
     */
    public static class Holder extends NavDrawerItem.Holder {

        private TextView title;
        private ImageView icon;
        private TextView counter;

        public Holder(NavigationListAdapter adapter, View itemView) {
            super(adapter, itemView);
            title = (TextView) itemView.findViewById(R.id.navigation_item_title);
            icon = (ImageView) itemView.findViewById(R.id.navigation_item_icon);
            counter = (TextView) itemView.findViewById(R.id.navigation_item_counter);
        }

        @Override
        public void bind(NavDrawerItem drawerItem, int position) {
            super.bind(drawerItem, position);

            NavDrawerMenuItem item = (NavDrawerMenuItem) drawerItem;
            title.setText(item.getTitle());
            if (item.getIcon() > 0) {
                icon.setImageResource(item.getIcon());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

            // display counter
            if (item.getCounter() > -1) {
                counter.setText("" + item.getCounter());
                counter.setVisibility(View.VISIBLE);
            } else {
                counter.setVisibility(View.GONE);
            }

        }
    }
}
