/*
 * Drives the programme detail screen. A programme is opened from the Programme list, its events
 * show in an ExpandableListView grouped by day, and tapping an event opens a dialog for a reminder
 * or a calendar entry. The first test uses the default server data and follows a reminder from the
 * dialog through AlarmManager to the posted notification. The second replaces the programs answer
 * to cover events without times and a programme without events.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import de.prilevia.app.components.ProgramDetailComponent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgramDetailTest {

    @Rule
    public final StandInApp app = new StandInApp();

    /**
     * Clicks the parent of the row's title view and returns the latest AlertDialog Robolectric has
     * recorded; null means no dialog has been shown yet, which the second test relies on for an
     * event without a start.
     */
    private AlertDialog tapEvent(ExpandableListView events, String title) {
        ((View) StandInApp.find(events, title).getParent()).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void eventsAreGroupedByDayAndSortedAndARemindersAlarmShowsTheNotification() throws Exception {
        app.launch();
        app.open("Programme");
        ListView programmes = app.list(3);
        programmes.performItemClick(programmes.getChildAt(0), 0, 0);
        StandInApp.waitFor("events", () -> app.content() instanceof ProgramDetailComponent.DetailFragment);
        app.settle();
        assertEquals("Expert forum hall 1", app.activity.getSupportActionBar().getTitle());
        ExpandableListView events = app.content().getView().findViewById(R.id.program_list_view);
        assertEquals(Arrays.asList("Tuesday, 15. March 2016", "Wednesday, 16. March 2016", "Thursday, 17. March 2016"),
                StandInApp.texts(events));

        // Expanding the second day inserts its events between the day headers, each as time range,
        // title and description, in start order.
        events.expandGroup(1);
        app.settle();
        assertEquals(Arrays.asList("Tuesday, 15. March 2016", "Wednesday, 16. March 2016",
                "09:00 - 09:30", "Welcome", "Opening of the second day",
                "14:00 - 15:00", "Sensors every day", "Talk with discussion", "Thursday, 17. March 2016"), StandInApp.texts(events));

        // A reminder 15 minutes before the start: its alarm's broadcast shows the notification.
        AlertDialog dialog = tapEvent(events, "Welcome");
        // The seek bar is the first child of the container view; the alarm assertion below shows
        // that progress 3 means a reminder 15 minutes ahead.
        SeekBar minutes = (SeekBar) ((ViewGroup) dialog.findViewById(R.id.program_time_seek_bar)).getChildAt(0);
        minutes.setProgress(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper tasks so that anything posted by the button click has happened
        // before the scheduled alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Parsed in the JVM's default time zone; 09:00 on the second day is the start of "Welcome"
        // and the base for the calendar times below.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2016-03-16 09:00:00").getTime();
        // Fifteen minutes before the start is 15 × 60 × 1000 = 900,000 ms earlier than start.
        assertEquals(start - 15 * 60 * 1000, alarm.getTriggerAtMs());
        // Firing the alarm delivers its broadcast, and idling the main looper runs that delivery
        // before the notification is read; the notification text is the event description, a blank
        // line and the programme title.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Opening of the second day\n\nExpert forum hall 1", notification.extras.getString(Notification.EXTRA_TEXT));

        dialog = tapEvent(events, "Sensors every day");
        dialog.findViewById(R.id.program_add_to_calendar).performClick();
        Intent calendar = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Sensors every day", calendar.getStringExtra("title"));
        // "Sensors every day" runs from 14:00 to 15:00, five and six hours after the 09:00 start:
        // start + 18,000,000 ms and start + 21,600,000 ms.
        assertEquals(start + 5 * 3600 * 1000, calendar.getLongExtra("beginTime", 0));
        assertEquals(start + 6 * 3600 * 1000, calendar.getLongExtra("endTime", 0));
    }

    @Test
    public void eventsWithoutTimesAndProgrammesWithoutEventsStillShow() throws Exception {
        // Replaces the programs answer with two programmes. The first has one day whose events
        // come in id order: one with no start, one with no end, and one with both. The second has
        // no events map and no end.
        app.server.answers.put("programs", new JSONObject("{items_total_count: 2, items: ["
                + "{id: 1, title: 'Open stage', start: '2016-03-15 09:00:00', end: '2016-03-15 18:00:00', events: {'2016-03-15': ["
                + "{id: 41, title: 'Surprise guest', description: 'Time to be announced', start: null, end: null},"
                + "{id: 42, title: 'Jam session', description: 'Open end', start: '2016-03-15 13:00:00', end: null},"
                + "{id: 43, title: 'Welcome', description: 'Opening', start: '2016-03-15 09:00:00', end: '2016-03-15 09:30:00'}]}},"
                + "{id: 2, title: 'Career day', start: '2016-03-17 09:00:00', end: null}], page: {}}"));
        app.launch();
        app.open("Programme");
        ListView programmes = app.list(2);
        programmes.performItemClick(programmes.getChildAt(0), 0, 0);
        StandInApp.waitFor("events", () -> app.content() instanceof ProgramDetailComponent.DetailFragment);
        ExpandableListView events = app.content().getView().findViewById(R.id.program_list_view);
        // Group 0 is the only day, and it must be expanded before its event rows exist.
        events.expandGroup(0);
        app.settle();
        // Events without a start come last, and a missing time shows empty.
        assertEquals(Arrays.asList("Tuesday, 15. March 2016", "09:00 - 09:30", "Welcome", "Opening",
                "13:00 - ", "Jam session", "Open end", "- ", "Surprise guest"),
                StandInApp.texts(events));
        // Without a start there is nothing to be reminded of; without an end the calendar gets none.
        assertNull(tapEvent(events, "Surprise guest"));
        tapEvent(events, "Jam session").findViewById(R.id.program_add_to_calendar).performClick();
        Intent calendar = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2016-03-15 13:00:00").getTime(),
                calendar.getLongExtra("beginTime", 0));
        assertFalse(calendar.hasExtra("endTime"));

        // Back returns to the programme list, which is fetched again before its second row is
        // clicked.
        app.activity.onBackPressed();
        programmes = app.list(2);
        programmes.performItemClick(programmes.getChildAt(1), 1, 1);
        StandInApp.waitFor("events", () -> app.content() instanceof ProgramDetailComponent.DetailFragment);
        assertEquals("Career day", app.activity.getSupportActionBar().getTitle());
        // A programme without events yields no day groups at all.
        assertEquals(0, ((ExpandableListView) app.content().getView().findViewById(R.id.program_list_view)).getCount());
    }
}
