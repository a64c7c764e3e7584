/*
 * Opens the Imprint drawer entry through the StandInApp rule and checks the fragment's
 * HTML-rendered text: how the plain text begins, the bold contact label and the action bar title.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import de.prilevia.app.components.ImprintComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImprintTest {

    @Rule
    public final StandInApp app = new StandInApp();

    @Test
    public void imprintShowsTheHtmlText() {
        app.launch();
        app.open("Imprint");
        StandInApp.waitFor("imprint", () -> app.content() instanceof ImprintComponent.ImprintFragment);
        TextView text = app.content().getView().findViewById(R.id.imprint_text);
        // Comparing the toString() form drops all markup, so this line checks only the wording and
        // line breaks of the rendered HTML.
        assertTrue(text.getText().toString().startsWith("Imprint\n\nPrilevia Messe GmbH\nMesseplatz 1"));
        Spanned html = (Spanned) text.getText();
        StyleSpan[] spans = html.getSpans(0, html.length(), StyleSpan.class);
        // Only the last StyleSpan is checked, so any styled span placed after the "Contact:" label
        // in the imprint text would make these assertions fail.
        StyleSpan bold = spans[spans.length - 1];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Contact:", html.subSequence(html.getSpanStart(bold), html.getSpanEnd(bold)).toString());
        assertEquals("Imprint", app.activity.getSupportActionBar().getTitle());
    }
}
