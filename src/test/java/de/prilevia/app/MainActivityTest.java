/*
 * Launches the main activity and checks the navigation drawer and the screen shown first. The
 * drawer rows are read only after the hall plan entries have arrived and the RecyclerView has been
 * measured and laid out. They are then compared in order, and the first content must be a list
 * fragment for FairNewsComponent whose list fills.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.garsavan.commonlibrary.components.ListComponent;
import de.prilevia.app.components.FairNewsComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final StandInApp app = new StandInApp();

    @Test
    public void startShowsEveryDrawerEntryAndOpensTheFirst() {
        app.launch();
        RecyclerView drawer = (RecyclerView) app.activity.getNavigationDrawerFragment().getView();
        StandInApp.waitFor("hall plans", () -> StandInApp.find(drawer, "Hall 1") != null);
        // A RecyclerView creates child views only during layout, so it is measured and laid out at
        // 800 by 3000 pixels, which the assertion below requires to be tall enough for all
        // thirteen entries to become children.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 3000);

        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView title = row.findViewById(R.id.navigation_item_title);
            // Item rows and section header rows use different title ids, so the item title is
            // tried first and the section title is used when it is missing.
            entries.add((title != null ? title : (TextView) row.findViewById(R.id.navigation_section_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Fair", "Fair news", "Programme", "Search", "Notepad", "Hall plans", "Hall 1",
                "Hall 2", "Open-air area", "Info", "Twitter", "Feedback", "Imprint"), entries);

        ListComponent.EntryList content = app.content();
        assertTrue(content.getArguments().get(ListComponent.COMPONENT) instanceof FairNewsComponent);
        ListView list = content.getListView();
        StandInApp.waitFor("fair news", () -> list.getCount() > 0);
        assertEquals("Fair news", app.activity.getSupportActionBar().getTitle());
    }
}
