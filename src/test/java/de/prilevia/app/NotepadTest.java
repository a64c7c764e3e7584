/*
 * Checks the notepad end to end. Two exhibitors are starred from the search results, and the
 * activity is finished and relaunched, so the notepad must come from stored state. The notepad
 * list is then read, a row is opened, and the entries are removed one by one. openNotepad fetches
 * the RecyclerView again after each launch or navigation.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import de.prilevia.app.components.ExhibitorComponent;
import de.prilevia.app.components.NotepadComponent;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotepadTest {

    @Rule
    public final StandInApp app = new StandInApp();

    private RecyclerView openNotepad() {
        app.open("Notepad");
        // Waits for the notepad fragment to be resumed, not merely present, before settling and
        // reading its list.
        StandInApp.waitFor("notepad", () -> app.content() instanceof NotepadComponent.ExhibitorListFragment
                && app.content().isResumed());
        app.settle();
        return app.content().getView().findViewById(R.id.notepad_list);
    }

    @Test
    public void notepadListsTheSavedExhibitorsAfterARestartRemovesThemAndOpensThem() {
        app.launch();
        ListView results = SearchResultsTest.search(app, "", 10);
        // The first and third of the ten loaded results are starred; the expected notepad below
        // lists them in that order, three text lines per exhibitor.
        results.getChildAt(0).findViewById(R.id.exhibitor_favorite_button).performClick();
        results.getChildAt(2).findViewById(R.id.exhibitor_favorite_button).performClick();

        app.activity.finish();
        app.launch();
        RecyclerView list = openNotepad();
        assertEquals(Arrays.asList("Acme Maschinenbau GmbH", "Hall 1, stand A10", "60311 Frankfurt (Germany)",
                "Corvin Pumpentechnik KG", "Hall 1, stand B12", "1010 Wien (Austria)"), StandInApp.texts(list));

        list.getChildAt(1).performClick();
        StandInApp.waitFor("exhibitor", () -> app.content() instanceof ExhibitorComponent.ExhibitorFragment);
        assertEquals("Corvin Pumpentechnik KG", app.activity.getSupportActionBar().getTitle());

        list = openNotepad();
        list.getChildAt(0).findViewById(R.id.exhibitor_favorite_button).performClick();
        assertEquals("Acme Maschinenbau GmbH was removed from the notepad.", ShadowToast.getTextOfLatestToast());
        app.settle();
        assertEquals(Arrays.asList("Corvin Pumpentechnik KG", "Hall 1, stand B12", "1010 Wien (Austria)"), StandInApp.texts(list));
        View empty = app.content().getView().findViewById(R.id.notepad_empty);
        assertEquals(View.GONE, empty.getVisibility());
        // The click handler toggles the notepad entry here as it does in the search results, so
        // removing the last exhibitor hides the list and shows the empty view.
        list.getChildAt(0).findViewById(R.id.exhibitor_click_handler).performClick();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
