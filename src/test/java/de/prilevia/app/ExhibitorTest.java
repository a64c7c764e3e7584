package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.garsavan.commonlibrary.views.SlidingTabLayout;
import de.prilevia.app.components.ExhibitorComponent;
import de.prilevia.app.components.FairNewsDetailComponent;
import de.prilevia.app.utils.Notepad;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own StandInApp with
     * activity, server and helpers.
     */
    @Rule
    public final StandInApp app = new StandInApp();

    @Test
    public void exhibitorShowsItsTabsTogglesTheNotepadAddsAContactAndOpensGroupsAndNews() {
        app.launch();
        // News entry 0 belongs to exhibitor 101, Acme, whose link on the detail page leads to the
        // exhibitor page.
        FairNewsDetailTest.openNews(app, 0);
        app.content().getView().findViewById(R.id.fairnews_exhibitor).performClick();
        StandInApp.waitFor("exhibitor", () -> app.content() instanceof ExhibitorComponent.ExhibitorFragment);
        SlidingTabLayout tabs = app.content().getView().findViewById(R.id.exhibitor_tabs);
        // Acme has products and news, so all three tabs appear.
        assertEquals(Arrays.asList("Address", "Products", "Novelties"), StandInApp.texts(tabs));

        // The address block is read from the street field's parent, so all its texts are compared
        // in order, labels for phone, fax, e-mail and web included.
        assertEquals(Arrays.asList("Acme Maschinenbau GmbH", "Hafenstraße 4", "60311 Frankfurt (Germany)",
                "Phone: +49 69 123450", "Fax: +49 69 123459", "E-mail: info@acme.example", "Web: www.acme.example"),
                StandInApp.texts((View) app.content().getView().findViewById(R.id.exhibitor_address_street).getParent()));

        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        // The exhibitor's menu items appear after the fragment is shown, so the test waits for the
        // notepad item before invoking it.
        StandInApp.waitFor("exhibitor menu", () -> menu.findItem(R.id.exhibitor_add_to_notepad) != null);
        // The first toggle adds exhibitor 101: the icon becomes the filled star and a toast names
        // the company.
        menu.performIdentifierAction(R.id.exhibitor_add_to_notepad, 0);
        assertTrue(Notepad.contains(101));
        assertEquals(R.drawable.ic_star_white_24dp,
                shadowOf(menu.findItem(R.id.exhibitor_add_to_notepad).getIcon()).getCreatedFromResId());
        assertEquals("Acme Maschinenbau GmbH was added to the notepad.", ShadowToast.getTextOfLatestToast());
        // The second toggle removes 101 again and brings back the outline star.
        menu.performIdentifierAction(R.id.exhibitor_add_to_notepad, 0);
        assertFalse(Notepad.contains(101));
        assertEquals(R.drawable.ic_star_outline_white_24dp,
                shadowOf(menu.findItem(R.id.exhibitor_add_to_notepad).getIcon()).getCreatedFromResId());

        // The contact intent is filled from the exhibitor's data. The postal address joins street
        // and city without the country, unlike the address block above.
        menu.performIdentifierAction(R.id.exhibitor_add_contact, 0);
        Intent contact = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Anna Berger", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Acme Maschinenbau GmbH", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("info@acme.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("+49 69 123450", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Hafenstraße 4, 60311 Frankfurt", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // The novelties tab lists the exhibitor's news; one opens its entry.
        ((View) StandInApp.find(tabs, "Novelties")).performClick();
        // Lets the novelties page render before its list is read.
        app.settle();
        LinearLayout news = app.content().getView().findViewById(R.id.exhibitor_novelties_list);
        // Each novelty row shows title, language and date; child 2 is the third row.
        assertEquals(Arrays.asList("Controls for small plants (2)", "DE", "2016-03-03"), StandInApp.texts(news.getChildAt(2)));
        news.getChildAt(2).performClick();
        StandInApp.waitFor("news detail", () -> app.content() instanceof FairNewsDetailComponent.DetailFragment);
        assertEquals("Controls for small plants (2)", app.activity.getSupportActionBar().getTitle());
        // Back returns to the exhibitor page, and settling lets it rebuild before its tabs are
        // used again.
        app.activity.onBackPressed();
        app.settle();

        // A product group opens the search results for it.
        ((View) StandInApp.find(app.content().getView().findViewById(R.id.exhibitor_tabs), "Products")).performClick();
        app.settle();
        LinearLayout products = app.content().getView().findViewById(R.id.exhibitor_products_list);
        // Each product-group row shows the group's code and name.
        assertEquals(Arrays.asList("01.1.1", "Lathes"), StandInApp.texts(products.getChildAt(0)));
        products.getChildAt(0).performClick();
        // The group's search gives two exhibitors, with the bar titled after the group.
        ListView results = app.list(2);
        assertEquals("Lathes", app.activity.getSupportActionBar().getTitle());
        assertEquals("Acme Maschinenbau GmbH", StandInApp.texts(results.getChildAt(0)).get(0).trim());
        assertEquals("Gruber Werkzeuge", StandInApp.texts(results.getChildAt(1)).get(0).trim());
    }

    @Test
    public void anExhibitorWithoutProductsAndNewsHasOnlyTheAddressTab() throws Exception {
        app.launch();
        // Searching "Lindner" yields one hit, exhibitor 112, whose answer has no products and no
        // news.
        ListView results = SearchResultsTest.search(app, "Lindner", 1);
        results.performItemClick(results.getChildAt(0), 0, 0);
        StandInApp.waitFor("exhibitor", () -> app.content() instanceof ExhibitorComponent.ExhibitorFragment);
        assertEquals(Arrays.asList("Address"), StandInApp.texts(app.content().getView().findViewById(R.id.exhibitor_tabs)));
        assertEquals("Lindner Antriebe", app.activity.getSupportActionBar().getTitle());

        // Products and news that are JSON null count as none, too.
        app.server.answers.put("exhibitors/112",
                new JSONObject("{FI_ID: 112, Firma0: 'Lindner', Firma1: 'Antriebe', Products: null, Fairnews: null}"));
        app.activity.onBackPressed();
        ListView again = app.list(1);
        again.performItemClick(again.getChildAt(0), 0, 0);
        StandInApp.waitFor("exhibitor", () -> app.content() instanceof ExhibitorComponent.ExhibitorFragment);
        assertEquals(Arrays.asList("Address"), StandInApp.texts(app.content().getView().findViewById(R.id.exhibitor_tabs)));
    }
}
