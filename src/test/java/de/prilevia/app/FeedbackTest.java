package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import de.prilevia.app.components.FeedbackComponent;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule
    public final StandInApp app = new StandInApp();

    /**
     * Looks up a field in the current content view, so it always sees the form now shown.
     */
    private EditText field(int id) {
        return app.content().getView().findViewById(id);
    }

    private void openFeedback() {
        app.open("Feedback");
        StandInApp.waitFor("feedback form", () -> app.content() instanceof FeedbackComponent.FeedbackFragment);
    }

    @Test
    public void wrongFieldsShowTheirErrorsAndASentFormReachesTheServer() {
        app.launch();
        openFeedback();
        // Submitting the empty form marks all three fields at once.
        app.content().getView().findViewById(R.id.feedback_submit).performClick();
        assertEquals("Please enter your name.", field(R.id.feedback_name).getError().toString());
        assertEquals("Please enter a valid e-mail address.", field(R.id.feedback_email).getError().toString());
        assertEquals("Please enter your feedback.", field(R.id.feedback_text).getError().toString());

        field(R.id.feedback_name).setText("Eva Schulz");
        // This address is refused, while the filled name loses its error; nothing is sent while
        // any field is wrong.
        field(R.id.feedback_email).setText("eva@example");
        field(R.id.feedback_text).setText("Great fair & app!");
        app.content().getView().findViewById(R.id.feedback_submit).performClick();
        assertNull(field(R.id.feedback_name).getError());
        assertEquals("Please enter a valid e-mail address.", field(R.id.feedback_email).getError().toString());
        assertEquals(0, app.server.feedback.size());

        field(R.id.feedback_email).setText("eva@example.org");
        app.content().getView().findViewById(R.id.feedback_submit).performClick();
        // Sending is asynchronous; the thank-you toast marks that the server has the form.
        StandInApp.waitFor("feedback sent", () -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = app.server.feedback.get(0);
        assertEquals("Eva Schulz", sent.get("name"));
        assertEquals("eva@example.org", sent.get("email"));
        assertEquals("Great fair & app!", sent.get("feedback"));
        // The app adds its platform to the sent fields.
        assertEquals("android", sent.get("app_os"));
        // Only the feedback text is cleared after sending.
        assertEquals("", field(R.id.feedback_text).getText().toString());

        // Name and e-mail are kept for the next time the form opens.
        app.open("Imprint");
        // Leaving for another entry and coming back rebuilds the form, so what it shows comes from
        // what was kept.
        app.settle();
        openFeedback();
        assertEquals("Eva Schulz", field(R.id.feedback_name).getText().toString());
        assertEquals("eva@example.org", field(R.id.feedback_email).getText().toString());
        assertEquals("", field(R.id.feedback_text).getText().toString());
    }

    @Test
    public void aFormSentJustBeforeTurningTheDeviceStillTellsItsResult() {
        app.launch();
        openFeedback();
        field(R.id.feedback_name).setText("Eva Schulz");
        field(R.id.feedback_email).setText("eva@example.org");
        field(R.id.feedback_text).setText("See you next year.");
        app.content().getView().findViewById(R.id.feedback_submit).performClick();
        // Recreating the activity right after submitting, as on rotation, must not lose the
        // pending answer.
        app.recreate();
        StandInApp.waitFor("feedback sent", () -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("See you next year.", app.server.feedback.get(0).get("feedback"));
    }
}
