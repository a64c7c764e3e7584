package de.garsavan.commonlibrary.components;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;

/**
 * A screen that a navigation item opens. Components are Parcelable so that items and fragment
 * arguments holding them can be restored; NavDrawerMenuItem rebuilds them by class name, so each
 * keeps a public no-argument constructor.
 */
public abstract class Component implements Parcelable {

    /**
     * Opens the component's screen in the activity, for the given item and parameters.
     */
    public abstract void onClick(MainActivity activity, NavDrawerItem item, Bundle params);

    /**
     * The number shown beside the navigation item; -1 hides the counter.
     */
    public int getCount() {
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Components without state write nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
