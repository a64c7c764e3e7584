/*
 * Base for code that adds navigation entries under a parent section at run time. Subclasses
 * implement createDynamicNavItems and call finished when they are done.
 */
package de.garsavan.commonlibrary.navigation;

import android.content.Context;

/**
 * Factory base class for creating dynamic content in the navigation.
 */
public abstract class NavItemFactory {

    protected Context mContext;
    protected NavDrawerMenuSection mParent;
    protected NavigationListAdapter mListAdapter;

    public NavItemFactory(Context context, NavigationListAdapter listAdapter,
            NavDrawerMenuSection parent)
    {
        mContext = context;
        mListAdapter = listAdapter;
        mParent = parent;
    }

    abstract public void createDynamicNavItems();

    /**
     * Redraws the list first, then calls readyCheck with this factory.
     */
    public final void finished() {
        mListAdapter.notifyDataSetChanged();
        mListAdapter.readyCheck(this);
    }

}
