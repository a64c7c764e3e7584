/*
 * Tests the fair news detail page. openNews, also used by ExhibitorTest, opens an entry of the
 * first news page and waits for the detail fragment. The first test checks the texts shown and
 * toggles the notepad through two different views. It then downloads the PDF through the choice
 * dialog and follows the exhibitor link. Further tests cover an entry with one document, where a
 * plain confirmation replaces the choice, and an entry without exhibitor. The download checks read
 * DownloadManager's queue through enqueuedDownload.
 */
package de.prilevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.prilevia.app.components.ExhibitorComponent;
import de.prilevia.app.components.FairNewsDetailComponent;
import de.prilevia.app.utils.Notepad;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FairNewsDetailTest {

    @Rule
    public final StandInApp app = new StandInApp();

    /**
     * Opens the news entry at the position of the fair news list.
     */
    static void openNews(StandInApp app, int position) {
        // The first page holds ten entries; the position is passed both as position and as id of
        // the click.
        ListView list = app.list(10);
        list.performItemClick(list.getChildAt(position), position, position);
        StandInApp.waitFor("news detail", () -> app.content() instanceof FairNewsDetailComponent.DetailFragment);
    }

    /**
     * @return the URI of the one download enqueued, and the name of the file it is saved as
     */
    private List<String> enqueuedDownload() {
        DownloadManager downloads = (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Queries every download without a filter, so the assertion below demands that exactly one
        // was enqueued in this test.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Returns the remote URI and the last segment of the local URI, which is the saved
            // file's name.
            return Arrays.asList(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)),
                    Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getLastPathSegment());
        }
    }

    private String text(int id) {
        // Reads a TextView of the current content fragment, which must already be shown.
        return ((TextView) app.content().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheEntryTogglesTheNotepadOpensTheExhibitorAndDownloads() {
        app.launch();
        openNews(app, 0);
        View view = app.content().getView();
        assertEquals("New lathe presented", app.activity.getSupportActionBar().getTitle());
        // Logo and picture come from the stand-in, so their URLs follow the API setting.
        NetworkImageView logo = view.findViewById(R.id.fairnews_detail_logo);
        NetworkImageView picture = view.findViewById(R.id.fairnews_detail_image);
        // Images load asynchronously, so both drawables are awaited before the texts are checked.
        StandInApp.waitFor("logo and picture", () -> logo.getDrawable() != null && picture.getDrawable() != null);
        assertEquals("Acme Maschinenbau GmbH", text(R.id.fairnews_detail_company));
        assertEquals("Hall 1, stand A10", text(R.id.fairnews_detail_stand));
        assertEquals("60311 Frankfurt (Germany)", text(R.id.fairnews_detail_address));
        assertEquals("New lathe presented", text(R.id.fairnews_detail_title));
        // The entry has no English text, so its own language's text shows.
        assertEquals("Ausführliche Meldung Nr. 1 der Messe.", text(R.id.fairnews_detail_text));

        ImageView star = view.findViewById(R.id.exhibitor_favorite_button);
        // Exhibitor 101 is not yet in the notepad, so the plain star shows.
        assertEquals(R.drawable.navigation_fav_button, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertTrue(Notepad.contains(101));
        assertEquals(R.drawable.navigation_fav_button_a, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("Acme Maschinenbau GmbH was added to the notepad.", ShadowToast.getTextOfLatestToast());
        // The surrounding click handler toggles too, so this second click removes 101 again.
        view.findViewById(R.id.exhibitor_click_handler).performClick();
        assertFalse(Notepad.contains(101));
        assertEquals(R.drawable.navigation_fav_button, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("Acme Maschinenbau GmbH was removed from the notepad.", ShadowToast.getTextOfLatestToast());

        // This entry has both documents: the download offers both, and the PDF is enqueued.
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // The download item only exists because this entry has documents.
        assertNotNull(toolbar.getMenu().findItem(R.id.fairnews_download));
        shadowOf(app.activity).clickMenuItem(R.id.fairnews_download);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With two documents a list dialog offers both; item 0 is the PDF.
        assertArrayEquals(new CharSequence[]{"PDF", "Word document"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        assertEquals(Arrays.asList(app.server.apiUrl() + "assets/pdf?filename=news-0.pdf", "news-0.pdf"), enqueuedDownload());

        // The exhibitor link leads to Acme's page, titled with the company name.
        view.findViewById(R.id.fairnews_exhibitor).performClick();
        StandInApp.waitFor("exhibitor", () -> app.content() instanceof ExhibitorComponent.ExhibitorFragment);
        assertEquals("Acme Maschinenbau GmbH", app.activity.getSupportActionBar().getTitle());
    }

    @Test
    public void downloadOffersTheOneDocumentAnEntryHas() {
        app.launch();
        // Entry 6 has only a PDF, so the dialog has no list, just a confirming button.
        openNews(app, 6);
        shadowOf(app.activity).clickMenuItem(R.id.fairnews_download);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNull(dialog.getListView());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the queue is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(app.server.apiUrl() + "assets/pdf?filename=news-6.pdf", "news-6.pdf"), enqueuedDownload());
    }

    @Test
    public void anEntryWithoutExhibitorShowsNoExhibitor() throws Exception {
        // List positions map to IDs 500 upwards, so position 0 is entry 500. It is replaced before
        // launch with an entry whose Exhibitor is JSON null.
        app.server.answers.put("fairnews/500", new JSONObject("{ID: '500', Titel: 'Opening hours', Text: 'Daily 9 to 18.', Exhibitor: null}"));
        app.launch();
        openNews(app, 0);
        assertEquals("Opening hours", app.activity.getSupportActionBar().getTitle());
        assertEquals("Daily 9 to 18.", text(R.id.fairnews_detail_text));
        // Without an exhibitor the whole exhibitor section is gone, not merely empty.
        assertEquals(View.GONE, app.content().getView().findViewById(R.id.fairnews_exhibitor).getVisibility());
    }
}
