/*
 * Tests the search form built from the server settings and its product group picker. The form's
 * first child is the term field and its second the country spinner. The product group TokenField
 * opens a tree fragment where headers expand and collapse and values toggle a checkbox, and Back
 * carries the checked values to the form as tokens. row waits for a title in the current fragment
 * and returns its parent, the clickable row, and waitForForm is called after each Back because the
 * form fragment is shown again.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.thebnich.floatinghintedittext.FloatingHintEditText;

import de.prilevia.app.components.SearchComponent;
import de.prilevia.app.views.TokenField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final StandInApp app = new StandInApp();

    private View row(String title) {
        StandInApp.waitFor("row " + title, () -> StandInApp.find(app.content().getView(), title) != null);
        return (View) StandInApp.find(app.content().getView(), title).getParent();
    }

    private void waitForForm() {
        StandInApp.waitFor("search form", () -> app.content() instanceof SearchComponent.SearchFragment
                && app.content().getView() != null);
    }

    @Test
    public void formFromTheSettingsChoosesProductGroupsAndIsRefilledAfterTheResults() {
        app.launch();
        app.open("Search");
        waitForForm();
        LinearLayout form = app.content().getView().findViewById(R.id.search_layout);
        FloatingHintEditText term = (FloatingHintEditText) form.getChildAt(0);
        assertEquals("Search term", term.getHint().toString());
        Spinner country = (Spinner) form.getChildAt(1);
        List<String> countries = new ArrayList<>();
        for (int i = 0; i < country.getCount(); i++) {
            countries.add(country.getItemAtPosition(i).toString());
        }
        // The spinner's first item is the "Country" prompt, so position 1 is Germany.
        assertEquals(Arrays.asList("Country", "Germany", "Austria", "Switzerland", "Netherlands"), countries);

        // The product group tree: headers open and close, values are checked.
        form.findViewById(R.id.search_product_groups).performClick();
        StandInApp.waitFor("product groups", () -> app.content() instanceof SearchComponent.ProductGroupsFragment);
        assertEquals(Arrays.asList("01 Machinery", "02 Electronics", "03 Services"), StandInApp.texts(app.content().getView()));
        // Headers expand on click, and clicking a value checks it while a second click unchecks
        // it, so Pumps ends up unchecked and only Lathes is chosen.
        row("01 Machinery").performClick();
        row("01.1 Machine tools").performClick();
        row("Lathes").performClick();
        row("Pumps").performClick();
        row("Pumps").performClick();
        // Header rows show number and title as one text, value rows as two.
        assertEquals(Arrays.asList("01 Machinery", "01.1 Machine tools", "01.1.1", "Lathes", "01.1.2", "Milling machines",
                "01.2", "Pumps", "02 Electronics", "03 Services"), StandInApp.texts(app.content().getView()));
        assertTrue(((CheckBox) row("Lathes").findViewById(R.id.product_group_value_select)).isChecked());
        assertFalse(((CheckBox) row("Pumps").findViewById(R.id.product_group_value_select)).isChecked());
        row("01 Machinery").performClick();
        // Closing the top header hides every row beneath it.
        StandInApp.waitFor("closed tree", () -> StandInApp.find(app.content().getView(), "Lathes") == null);

        app.activity.onBackPressed();
        waitForForm();
        TokenField groups = app.content().getView().findViewById(R.id.search_product_groups);
        // The chosen group becomes a token with a trailing space, carrying one ImageSpan.
        assertEquals("Lathes ", groups.getText().toString());
        assertEquals(1, ((Spanned) groups.getText()).getSpans(0, groups.length(), ImageSpan.class).length);

        form = app.content().getView().findViewById(R.id.search_layout);
        ((EditText) form.getChildAt(0)).setText("Acme");
        ((Spinner) form.getChildAt(1)).setSelection(1);
        // With country position 1 (Germany), the search combines the term, the country and the
        // Lathes group, which leaves one result.
        app.content().getView().findViewById(R.id.search_btn).performClick();
        ListView results = app.list(1);
        assertEquals("Acme Maschinenbau GmbH", StandInApp.texts(results.getChildAt(0)).get(0).trim());

        // Back from the results shows the form again with the term and country refilled.
        app.activity.onBackPressed();
        waitForForm();
        form = app.content().getView().findViewById(R.id.search_layout);
        assertEquals("Acme", ((EditText) form.getChildAt(0)).getText().toString());
        assertEquals(1, ((Spinner) form.getChildAt(1)).getSelectedItemPosition());

        // A long press offers to clear the chosen groups.
        groups = app.content().getView().findViewById(R.id.search_product_groups);
        // A long press asks to clear the groups. Confirming and idling the main looper empties the
        // field, after which a long press is no longer handled and returns false.
        groups.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear the selected product groups?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", groups.getText().toString());
        assertFalse(groups.performLongClick());
    }

    @Test
    public void aCheckedGroupReopensWithAllItsSiblingsShown() throws Exception {
        // Settings with a flat productgroups_plain list in which level gives the depth: header
        // Tools holds Drills, the header Saws with Band saws, and Grinders.
        app.server.answers.put("settings", new JSONObject("{suggested_search_fields_types: [], productgroups_plain: ["
                + "{id: 201, type: 'header', number: '04', title: 'Tools', level: 0},"
                + "{id: 202, type: 'value', number: '04.1', title: 'Drills', level: 1},"
                + "{id: 203, type: 'header', number: '04.2', title: 'Saws', level: 1},"
                + "{id: 204, type: 'value', number: '04.2.1', title: 'Band saws', level: 2},"
                + "{id: 205, type: 'value', number: '04.3', title: 'Grinders', level: 1}]}"));
        app.launch();
        app.open("Search");
        waitForForm();
        app.content().getView().findViewById(R.id.search_product_groups).performClick();
        row("04 Tools").performClick();
        row("Drills").performClick();
        app.activity.onBackPressed();
        waitForForm();
        TokenField groups = app.content().getView().findViewById(R.id.search_product_groups);
        // Reopening the picker with Drills checked shows Tools already expanded with all three
        // children, while the Saws header stays closed, so Band saws is not listed.
        groups.performClick();
        // Only waits for the tree to show.
        row("04 Tools");
        app.settle();
        assertEquals(Arrays.asList("04 Tools", "04.1", "Drills", "04.2 Saws", "04.3", "Grinders"),
                StandInApp.texts(app.content().getView()));

        app.activity.onBackPressed();
        waitForForm();
        groups = app.content().getView().findViewById(R.id.search_product_groups);
        // Clearing works the same after the tree has been opened twice.
        groups.performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", groups.getText().toString());
    }
}
