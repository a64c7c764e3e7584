/*
 * Hosts a toolbar, a navigation drawer and a content container whose fragments are swapped by
 * switchContent, with each swap pushed on the back stack. restoreActionBar rebuilds the bar from
 * the stored title, the current NavDrawerItem's color and the back stack depth. It runs after
 * title changes, back presses, menu creation and every back stack change. With at most one entry
 * the drawer indicator shows and Back finishes the activity; with more, the Up arrow shows and
 * both Home and Back pop one entry.
 */
package de.garsavan.commonlibrary;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.garsavan.commonlibrary.navigation.NavigationDrawerFragment;
import de.prilevia.app.R;

/**
 * Main activity for the application.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * This item is set only through setCurrentNavItem and is read only for its color drawable when
     * the bar is restored.
     */
    private NavDrawerItem mNavItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This must run before restoreActionBar, which does nothing while getSupportActionBar() is
        // null.
        setSupportActionBar(toolbar);

        // The drawer fragment is looked up in the inflated layout, so setContentView above must
        // run first.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));


        // Keeps the choice between the Up arrow and the drawer indicator in step with the stack
        // depth after every commit or pop.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                restoreActionBar();
            }
        });
    }

    public NavDrawerItem getCurrentNavItem() {
        return mNavItem;
    }

    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }

    public void setCurrentNavItem(NavDrawerItem item) {
        this.mNavItem = item;
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the count at 0.
     */
    public void clearBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void restoreActionBar() {
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mTitle);

            if (mNavItem != null) {
                Drawable colorDrawable = mNavItem.getColorDrawable(this);
                if (colorDrawable != null) {
                    actionBar.setBackgroundDrawable(colorDrawable);
                }
            }

            if (mNavigationDrawerFragment != null) {
                // Example: after switchContent to A then B the count is 2, so the indicator is
                // disabled and the Up arrow shows; popping back to A gives a count of 1 and the
                // indicator returns.
                mNavigationDrawerFragment.getDrawerToggle().setDrawerIndicatorEnabled(
                        getSupportFragmentManager().getBackStackEntryCount() <= 1);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.global, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops the back stack while the drawer indicator is hidden.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The indicator is disabled only while more than one entry is stacked, so this pop
            // never empties the container; otherwise the event falls through to super.
            if (!mNavigationDrawerFragment.getDrawerToggle().isDrawerIndicatorEnabled()) {
                getSupportFragmentManager().popBackStackImmediate();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This overload for String also stores mTitle, because restoreActionBar would otherwise put
     * the old title back.
     */
    public void setTitle(String title) {
        super.setTitle(title);
        mTitle = title;
        restoreActionBar();
    }

    // Intended to be used to switch the content fragment.
    public void switchContent(Fragment fragment, String tag) {
        setTitle(tag);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first two animations apply to the replace, and the last two apply when this entry is
        // popped.
        transaction.setCustomAnimations(R.anim.slide_in_1, R.anim.slide_in_2,
                R.anim.slide_out_1, R.anim.slide_out_2);
        // The tag serves both as the back stack entry name and, through setTitle above, as the
        // screen title.
        transaction.replace(R.id.container, fragment)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // At a count of 1 the activity finishes instead of popping, so the first content fragment
        // is never removed to leave an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
            restoreActionBar();
        } else {
            finish();
        }
    }
}
