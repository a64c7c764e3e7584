/*
 * Opens the Programme entry and checks the action bar title, then checks that each of the three
 * programmes shows its title followed by its dates in day.month.year form.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;


import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    @Rule
    public final StandInApp app = new StandInApp();

    @Test
    public void eachProgrammeShowsItsTitleAndDateRange() {
        app.launch();
        app.open("Programme");
        ListView list = app.list(3);
        assertEquals("Programme", app.activity.getSupportActionBar().getTitle());
        // Career day shows a single date rather than a range.
        assertEquals(Arrays.asList("Expert forum hall 1", "15.03.2016 - 17.03.2016", "Workshop stage",
                "15.03.2016 - 16.03.2016", "Career day", "17.03.2016"), StandInApp.texts(list));
    }
}
