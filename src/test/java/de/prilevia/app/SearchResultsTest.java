/*
 * Tests the search results screen. The static search helper, which NotepadTest also uses, fills
 * only the term field, presses the search button and waits for a given number of rows. The tests
 * then check paging, the notepad star on exhibitor rows, and the tabs shown when exhibitors and
 * product groups both match. They also cover narrowing by a product group, the count of unloaded
 * results on each tab, and the empty state across recreation.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.garsavan.commonlibrary.components.ListComponent;
import de.garsavan.commonlibrary.views.SlidingTabLayout;
import de.prilevia.app.components.ExhibitorComponent;
import de.prilevia.app.components.SearchComponent;
import de.prilevia.app.utils.Notepad;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

    @Rule
    public final StandInApp app = new StandInApp();

    /**
     * Searches the term from the search form and waits for the first page of results.
     */
    static ListView search(StandInApp app, String term, int rows) {
        app.open("Search");
        StandInApp.waitFor("search form", () -> app.content() instanceof SearchComponent.SearchFragment
                && app.content().getView() != null);
        // The term field is the first child of the search_layout form.
        LinearLayout form = app.content().getView().findViewById(R.id.search_layout);
        ((EditText) form.getChildAt(0)).setText(term);
        app.content().getView().findViewById(R.id.search_btn).performClick();
        return app.list(rows);
    }

    @Test
    public void exhibitorResultsPageTheirRowsToggleTheNotepadAndOpenTheExhibitor() {
        app.launch();
        ListView list = search(app, "", 10);
        SlidingTabLayout tabs = app.content().getView().findViewById(R.id.search_result_tabs);
        assertEquals(View.GONE, tabs.getVisibility());
        View row = list.getChildAt(0);
        // Exhibitor names in result rows end with a space, and only the first three texts of the
        // row are compared.
        assertEquals(Arrays.asList("Acme Maschinenbau GmbH ", "Hall 1, stand A10", "60311 Frankfurt (Germany)"),
                StandInApp.texts(row).subList(0, 3));
        // Selecting the last of the ten loaded rows makes the list load the next page, which
        // brings it to 12 rows.
        list.setSelection(9);
        StandInApp.waitFor("second page", () -> list.getCount() == 12);

        // row still refers to the first result, whose notepad id is 101. The star adds it, swaps
        // the icon and shows a toast, and the row's click handler then removes it again.
        ImageView star = row.findViewById(R.id.exhibitor_favorite_button);
        star.performClick();
        assertTrue(Notepad.contains(101));
        assertEquals(R.drawable.navigation_fav_button_a, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("Acme Maschinenbau GmbH was added to the notepad.", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.exhibitor_click_handler).performClick();
        assertFalse(Notepad.contains(101));

        list.performItemClick(list.getChildAt(1), 1, 1);
        StandInApp.waitFor("exhibitor", () -> app.content() instanceof ExhibitorComponent.ExhibitorFragment);
        assertEquals("Brixen AG", app.activity.getSupportActionBar().getTitle());
    }

    @Test
    public void bothKindsShowAsTabsAndAProductGroupNarrowsTheSearch() {
        app.launch();
        ListView list = search(app, "sensor", 3);
        SlidingTabLayout tabs = app.content().getView().findViewById(R.id.search_result_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(Arrays.asList("Exhibitors", "Product groups"), StandInApp.texts(tabs));
        ((View) StandInApp.find(tabs, "Product groups")).performClick();
        // Clicking the view that holds the tab title switches to tab 1, whose list then has a
        // single product group.
        StandInApp.waitFor("product groups", () -> list.getCount() == 1);
        assertEquals(1, tabs.getCurrentTab());
        app.settle();
        // A product group row shows its number, then its title.
        assertEquals(Arrays.asList("02.1", "Sensors"), StandInApp.texts(list.getChildAt(0)));

        // Tapping a product group starts a new search narrowed to that group, which returns three
        // exhibitors.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ListView narrowed = app.list(3);
        assertEquals(Arrays.asList("Brixen AG ", "Falkner Sensortechnik GmbH ", "Ilmtal Elektronik GmbH "),
                Arrays.asList(StandInApp.texts(narrowed.getChildAt(0)).get(0), StandInApp.texts(narrowed.getChildAt(1)).get(0),
                        StandInApp.texts(narrowed.getChildAt(2)).get(0)));
    }

    @Test
    public void eachTabCountsItsOwnResultsThatAreNotLoadedYet() {
        app.launch();
        // The term "e" loads ten exhibitors and leaves one unloaded, shown as "1 more". Product
        // groups have none left, so the count hides on that tab and comes back when switching back
        // to exhibitors.
        ListView list = search(app, "e", 10);
        TextView more = app.content().getView().findViewById(R.id.list_extra_count);
        assertEquals("1 more", more.getText().toString());
        SlidingTabLayout tabs = app.content().getView().findViewById(R.id.search_result_tabs);
        ((View) StandInApp.find(tabs, "Product groups")).performClick();
        StandInApp.waitFor("product groups", () -> list.getCount() == 4);
        assertEquals(View.GONE, more.getVisibility());
        ((View) StandInApp.find(tabs, "Exhibitors")).performClick();
        StandInApp.waitFor("exhibitors", () -> list.getCount() == 10);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("1 more", more.getText().toString());
    }

    @Test
    public void noResultsStayEmptyWhenTheDeviceIsTurned() {
        app.launch();
        search(app, "nothing like this", 0);
        StandInApp.waitFor("no results", () -> app.content().getView().findViewById(R.id.list_empty).isShown());
        // Recreating the activity, as on a device rotation, must keep the list empty and the empty
        // view shown.
        app.recreate();
        app.settle();
        assertEquals(0, ((ListComponent.EntryList) app.content()).getListView().getCount());
        assertTrue(app.content().getView().findViewById(R.id.list_empty).isShown());
    }
}
