package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    @Rule
    public final StandInApp app = new StandInApp();

    @Test
    public void tweetsLinkTheirHashtagsLinksAndMentionsAndATapOpensTheTweet() {
        app.launch();
        app.open("Twitter");
        // Blocks until the shown fragment is an entry list with exactly ten rows; any other count
        // times out after ten seconds.
        ListView list = app.list(10);
        View row = list.getChildAt(0);

        TextView message = row.findViewById(R.id.twitter_message);
        assertEquals("Day 1 at #fair2016: see @acme_mb in hall 1 http://t.example/x0", message.getText().toString());
        Spanned text = (Spanned) message.getText();
        List<String> links = new ArrayList<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + " " + span.getURL());
        }
        assertEquals(Arrays.asList("#fair2016 https://twitter.com/hashtag/fair2016",
                "@acme_mb https://twitter.com/acme_mb", "http://t.example/x0 http://t.example/x0"), links);
        assertEquals("Trade Fair", ((TextView) row.findViewById(R.id.twitter_username)).getText().toString());

        list.performItemClick(row, 0, 0);
        // Robolectric records started activities instead of running them; a tap that starts none
        // gives null here and fails the test.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://twitter.com/tradefair/status/7000000", intent.getDataString());
    }
}
