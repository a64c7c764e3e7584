/*
 * Builds the navigation drawer's list and binds the drawer to the activity's action bar.
 * onCreateView fills a NavigationListAdapter in row order: the fair section with four screens, the
 * halls section handed to a HallNavItemFactory, then the info section with three screens. setUp,
 * which needs onCreateView to have run because it uses the adapter, attaches an
 * ActionBarDrawerToggle and opens row 1 unless the fragment is being restored. isDrawerOpen and
 * closeDrawer do nothing useful until setUp has stored the DrawerLayout.
 */
package de.garsavan.commonlibrary.navigation;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.garsavan.commonlibrary.MainActivity;
import de.prilevia.app.R;
import de.prilevia.app.components.FairNewsComponent;
import de.prilevia.app.components.FeedbackComponent;
import de.prilevia.app.components.HallNavItemFactory;
import de.prilevia.app.components.ImprintComponent;
import de.prilevia.app.components.NotepadComponent;
import de.prilevia.app.components.ProgramComponent;
import de.prilevia.app.components.SearchComponent;
import de.prilevia.app.components.TwitterComponent;

/**
 * The navigation drawer: a list of the app's sections and screens. The hall plans section is
 * filled from the server by a HallNavItemFactory. The first screen opens when the activity starts.
 */
public class NavigationDrawerFragment extends Fragment {

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private NavigationListAdapter mAdapter;
    /**
     * Read by setUp: after a restore the activity already shows a screen, so the first one is not
     * opened again.
     */
    private boolean mFromSavedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromSavedInstanceState = savedInstanceState != null;
        // The drawer toggle handles the Home button through onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code rather than inflated from a layout, with a white background so
        // the content behind the drawer does not show through.
        RecyclerView list = new RecyclerView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The cast means the host activity must be a MainActivity; the adapter opens items through
        // it.
        mAdapter = new NavigationListAdapter((MainActivity) getActivity());

        // The order of add calls fixes the row positions: this section is row 0 and its first
        // screen row 1, which setUp opens.
        NavDrawerMenuSection fair = addSection(R.string.section_fair);
        mAdapter.add(fair.createItem(getString(R.string.title_fairnews), 0, R.color.nav_fairnews, new FairNewsComponent()));
        mAdapter.add(fair.createItem(getString(R.string.title_program), 0, R.color.nav_program, new ProgramComponent()));
        mAdapter.add(fair.createItem(getString(R.string.title_search), 0, R.color.nav_search, new SearchComponent()));
        mAdapter.add(fair.createItem(getString(R.string.title_notepad), 0, R.color.nav_notepad, new NotepadComponent()));

        // Only the halls section row is added here, between the fair and info sections; the
        // factory receives the adapter and that section in order to fill it.
        new HallNavItemFactory(getActivity(), mAdapter, addSection(R.string.section_halls)).createDynamicNavItems();

        NavDrawerMenuSection info = addSection(R.string.section_info);
        mAdapter.add(info.createItem(getString(R.string.title_twitter), 0, R.color.nav_twitter, new TwitterComponent()));
        mAdapter.add(info.createItem(getString(R.string.title_feedback), 0, R.color.nav_feedback, new FeedbackComponent()));
        mAdapter.add(info.createItem(getString(R.string.title_imprint), 0, R.color.nav_imprint, new ImprintComponent()));

        list.setAdapter(mAdapter);
        return list;
    }

    private NavDrawerMenuSection addSection(int title) {
        // The id comes from the adapter's static counter, so it cannot clash with the ids of any
        // other rows.
        NavDrawerMenuSection section = new NavDrawerMenuSection(NavigationListAdapter.getNextItemID(), getString(title), 0, 0);
        mAdapter.add(section);
        return section;
    }

    /**
     * Binds the drawer to the activity's action bar and opens the first screen.
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout holding it
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The container view is kept for isDrawerOpen, which asks the DrawerLayout about this
        // particular drawer.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating the options menu makes the activity rebuild its menu for the
                // drawer's new open or closed state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState is posted so that it runs after the current layout pass, once the drawer's
        // restored state is known, and the indicator then matches it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        if (!mFromSavedInstanceState) {
            // Row 0 is the first section, row 1 its first screen.
            mAdapter.onClick(1, (MainActivity) getActivity());
        }
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has run, because no DrawerLayout is known yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the Home button to open or close the drawer; every other
        // item goes to the default handling. Like isDrawerOpen, this depends on setUp having run
        // first.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
