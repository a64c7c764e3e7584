/*
 * Tests the paged fair news list and a refused request. The first test scrolls to the last loaded
 * row to pull the next page and follows the "more" counter down to zero. It then refreshes back to
 * the first page. The second test gives the server a different signing key, so the first request
 * fails. The error toast appears and the list stays empty.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.garsavan.commonlibrary.components.ListComponent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FairNewsTest {

    @Rule
    public final StandInApp app = new StandInApp();

    @Test
    public void pagesLoadWhileScrollingWithTheRestCountedAndPullToRefreshReloads() {
        app.launch();
        ListComponent.EntryList fragment = app.content();
        ListView list = fragment.getListView();
        TextView counter = fragment.getView().findViewById(R.id.list_extra_count);
        // 23 entries in pages of ten: the first page leaves 23 − 10 = 13 more.
        StandInApp.waitFor("first page", () -> list.getCount() == 10);
        assertEquals("13 more", counter.getText().toString());

        // Selecting the last loaded row loads the next page, after which 23 − 20 = 3 remain.
        list.setSelection(9);
        StandInApp.waitFor("second page", () -> list.getCount() == 20);
        assertEquals("3 more", counter.getText().toString());
        list.setSelection(19);
        StandInApp.waitFor("last page", () -> list.getCount() == 23);
        // With all 23 loaded the counter is hidden rather than showing zero.
        assertEquals(View.GONE, counter.getVisibility());
        // IDs count up from 500 in list order, so position 22 is 522.
        assertEquals("522", ((JSONObject) list.getItemAtPosition(22)).optString("ID"));

        // Refreshing discards the loaded pages and starts again from the first page of ten.
        fragment.onRefresh();
        StandInApp.waitFor("first page again", () -> list.getCount() == 10);
        assertEquals("13 more", counter.getText().toString());
    }

    @Test
    public void aRequestWithAWrongSignatureIsRefusedAndTheErrorShown() {
        // The server now checks signatures with a key the app does not use, so it answers 401.
        app.server.setSecret("another key");
        app.launch();
        // Volley's AuthFailureError for the 401 has no message.
        StandInApp.waitFor("error toast", () -> ShadowToast.showedToast("Error while loading: null"));
        ListComponent.EntryList fragment = app.content();
        assertEquals(0, fragment.getListView().getCount());
        // An empty list shows its empty view.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.list_empty).getVisibility());
    }
}
