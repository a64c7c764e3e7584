/*
 * Shows one program as days of timed events and lets the user set a reminder or a calendar entry
 * for an event. onClick stores the navigation item and starts DetailFragment with the title and
 * the program JSON string from the arguments. In onAttach the fragment parses the events object,
 * whose keys are yyyy-MM-dd days that each hold an array of events. It builds EventGroups sorted
 * by day, with Events sorted by start. EventsAdapter then shows the days as groups and the events
 * as children of an ExpandableListView. Tapping an event opens a dialog that either schedules a
 * broadcast through AlarmManager some minutes before the start or opens a calendar editor.
 */
package de.prilevia.app.components;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.garsavan.commonlibrary.views.SeekBarWithIntervals;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramDetailComponent extends Component {

  public static final String TITLE = "ProgramDetailComponent.title";
  public static final String DATA = "ProgramDetailComponent.entry";
  public static final String NAV_ITEM = "ProgramDetailComponent.navigation_item";

  /**
   * These parsers are shared for day keys and event times; Locale.US keeps their parsing
   * independent of the device's default locale.
   */
  public static final SimpleDateFormat INPUT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  public static final SimpleDateFormat INPUT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  /**
   * The output patterns come from app string resources and the locale in effect when the class is
   * first initialized; both then stay fixed for the life of the process.
   */
  public static final SimpleDateFormat OUTPUT_DATE_FORMAT = new SimpleDateFormat(
    SensorTestApplication.getInstance().getString(R.string.date_format),
    SensorTestApplication.getInstance().getResources().getConfiguration().locale);
  public static final SimpleDateFormat OUTPUT_TIME_FORMAT = new SimpleDateFormat(
    SensorTestApplication.getInstance().getString(R.string.time_format),
    SensorTestApplication.getInstance().getResources().getConfiguration().locale);

  @Override
  public void onClick(MainActivity context, NavDrawerItem navigationItem, Bundle arguments) {
    arguments.putParcelable(NAV_ITEM, navigationItem);
    Fragment detailFragment = new DetailFragment();
    detailFragment.setArguments(arguments);

    // The screen title is the TITLE argument, not the navigation item's title.
    context.switchContent(detailFragment, arguments.getString(TITLE));
  }

  public static class DetailFragment extends Fragment {

    /**
     * Filled in onAttach, which runs before onCreateView hands the adapter to the list, so the
     * groups exist when the list first draws.
     */
    private EventsAdapter adapter = new EventsAdapter();
    private String place;

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
        // DATA that is not valid JSON ends in the outer catch and leaves no groups.
        JSONObject data = new JSONObject(getArguments().getString(DATA));
        // A program without an events object shows no days.
        JSONObject events = data.optJSONObject("events") != null ? data.optJSONObject("events") : new JSONObject();

        Iterator<String> keys = events.keys();
        // The program title, which is appended to each reminder's description.
        this.place = data.optString("title");

        while (keys.hasNext()) {
          String key = keys.next();
          try {
            EventGroup group = new EventGroup();
            // A key that is not a yyyy-MM-dd day throws here, and only that day is skipped.
            group.date = INPUT_DATE_FORMAT.parse(key);

            JSONArray array = events.optJSONArray(key);
            int len = array.length();
            for (int i = 0; i < len; i++) {
              group.events.add(new Event(array.optJSONObject(i)));
            }
            // Events within a day are ordered by start time; those without one come last.
            Collections.sort(group.events, new Comparator<Event>() {
              @Override
              public int compare(Event lhs, Event rhs) {
                if (lhs.start == null || rhs.start == null) {
                  // Null starts compare by flags: a null lhs against a set rhs gives 1 - 0 = 1,
                  // which sorts it after; two nulls give 0.
                  return (lhs.start == null ? 1 : 0) - (rhs.start == null ? 1 : 0);
                }
                return lhs.start.compareTo(rhs.start);
              }
            });

            adapter.eventGroups.add(group);

          } catch (ParseException e) {
            e.printStackTrace();
          }
        }

        // JSONObject keys come in no fixed order, so the days are sorted here, earliest first.
        Collections.sort(adapter.eventGroups, new Comparator<EventGroup>() {
          @Override
          public int compare(EventGroup lhs, EventGroup rhs) {
            return lhs.date.compareTo(rhs.date);
          }
        });

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_programs, container, false);
      final ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.program_list_view);
      listView.setAdapter(adapter);

      return view;
    }

    class EventsAdapter extends BaseExpandableListAdapter {
      private List<EventGroup> eventGroups = new ArrayList<>();

      @Override
      public int getGroupCount() {
        return eventGroups.size();
      }

      @Override
      public int getChildrenCount(int groupPosition) {
        EventGroup group = eventGroups.get(groupPosition);
        return group != null ? group.events.size() : 0;
      }

      @Override
      public Object getGroup(int groupPosition) {
        return eventGroups.get(groupPosition);
      }

      @Override
      public Object getChild(int groupPosition, int childPosition) {
        EventGroup group = eventGroups.get(groupPosition);
        return group != null ? group.events.get(childPosition) : null;
      }

      @Override
      public long getGroupId(int groupPosition) {
        return groupPosition;
      }

      @Override
      public long getChildId(int groupPosition, int childPosition) {
        Event event = (Event) getChild(groupPosition, childPosition);
        // Child ids are the event ids, and hasStableIds promises that each id stays with the same
        // event. An event without an id gets 0 from optInt.
        return event != null ? event.id : 0;
      }

      @Override
      public boolean hasStableIds() {
        return true;
      }

      @Override
      public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        EventGroup group = eventGroups.get(groupPosition);
        HeaderHolder holder;
        if (convertView == null) {
          holder = new HeaderHolder();
          convertView = LayoutInflater.from(getActivity()).inflate(R.layout.program_list_section, parent, false);
          convertView.setTag(holder);
          holder.title = (TextView) convertView.findViewById(R.id.program_date_title);
        } else {
          holder = (HeaderHolder) convertView.getTag();
        }
        holder.title.setText(OUTPUT_DATE_FORMAT.format(group.date));
        return convertView;
      }

      @Override
      public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                               ViewGroup parent) {
        final Event event = (Event) getChild(groupPosition, childPosition);
        ChildHolder holder;
        if (convertView == null) {
          holder = new ChildHolder();
          convertView = LayoutInflater.from(getActivity()).inflate(R.layout.program_list_entry, parent, false);
          convertView.setTag(holder);
          holder.time = (TextView) convertView.findViewById(R.id.program_entry_time_range);
          holder.title = (TextView) convertView.findViewById(R.id.program_entry_title);
          holder.description = (TextView) convertView.findViewById(R.id.program_entry_description);
        } else {
          holder = (ChildHolder) convertView.getTag();
        }
        // The start time is bold and the end time plain, e.g. "<strong>10:00</strong> - 11:30"; a
        // missing time is left empty.
        holder.time.setText(Html.fromHtml(String.format("<strong>%s</strong> - %s",
          event.start != null ? OUTPUT_TIME_FORMAT.format(event.start) : "",
          event.end != null ? OUTPUT_TIME_FORMAT.format(event.end) : "")));
        holder.title.setText(event.title);
        holder.description.setText(event.description);
        // The listener looks the event up again by position when tapped, so a recycled row acts on
        // the event it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            createAlarmForEvent((Event) getChild(groupPosition, childPosition));
          }
        });
        return convertView;
      }

      @Override
      public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Taps are handled by the click listener set on each row view.
        return false;
      }

      private void createAlarmForEvent(final Event event) {
        // Without a start there is no time to remind of or to put in the calendar.
        if (event.start == null) {
          return;
        }
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.program_notification_dialog, null, false);
        final SeekBarWithIntervals seekBar = (SeekBarWithIntervals) dialogView.findViewById(R.id.program_time_seek_bar);
        // The labels are minutes before the start.
        seekBar.setIntervals(new String[]{"1", "5", "10", "15", "30", "45", "60", "90", "120"});
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
          .setTitle(getString(R.string.program_notification))
          .setView(dialogView)
          .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .setPositiveButton(getString(R.string.program_add_alarm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The selected label, e.g. "30", is parsed into the minutes passed to addAlarm.
              addAlarm(event, Integer.parseInt(seekBar.getInterval()));
            }
          }).create();

        // The calendar link closes the dialog itself, since it is not one of the dialog buttons.
        TextView addToCalendar = (TextView) dialogView.findViewById(R.id.program_add_to_calendar);
        addToCalendar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            addToCalendar(event);
          }
        });

        dialog.show();
      }

      private void addAlarm(Event event, int minutesBefore) {
        // The extras carry the start in epoch milliseconds, the end only when it is known, the
        // title, and the description followed by a blank line and the program title; e.g. "Talk"
        // and "Hall A" give "Talk\n\nHall A".
        Intent intent = new Intent("de.prilevia.app.ReminderBroadcastReceiver.EVENT_REMINDER");
        // start is non-null here because createAlarmForEvent returns early without one.
        intent.putExtra("startTime", event.start.getTime());
        if (event.end != null) {
          intent.putExtra("endTime", event.end.getTime());
        }
        intent.putExtra("title", event.title);
        intent.putExtra("description", event.description + "\n\n" + place);
        // The event id as request code keeps reminders for different events apart
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(),
          event.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires minutesBefore minutes ahead of the start; e.g. 15 gives start minus
        // 900000 ms. set replaces an earlier alarm with an equal PendingIntent, so choosing again
        // for the same event id moves its reminder instead of adding a second one. A trigger time
        // already past fires right away.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
          event.start.getTime() - minutesBefore * 60 * 1000, pendingIntent);
      }

      /**
       * Opens an event editor prefilled with the times and title. It is only reached from the
       * dialog, after the null-start check.
       */
      private void addToCalendar(Event event) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", event.start.getTime());
        if (event.end != null) {
          intent.putExtra("endTime", event.end.getTime());
        }
        intent.putExtra("title", event.title);
        startActivity(intent);
      }

      class HeaderHolder {
        private TextView title;
      }

      class ChildHolder {
        private TextView time;
        private TextView title;
        private TextView description;
      }
    }

    /**
     * One day of the program: date is parsed from the day's events key, and events are kept sorted
     * by start.
     */
    class EventGroup {
      private List<Event> events = new ArrayList<>();
      private Date date;

      @Override
      public String toString() {
        return "EventGroup {" +
          "date: " + date.toString() +
          ", events: " + events.toString() +
          "}";
      }
    }

    /**
     * One program event. start or end stays null when its value is null, missing or unparseable; a
     * null start sorts last and blocks reminders and calendar entries.
     */
    class Event {
      private int id;
      private Date start;
      private Date end;
      private String title;
      private String description;

      public Event(JSONObject object) {
        id = object.optInt("id");
        title = object.optString("title");
        description = object.optString("description");
        if (!object.isNull("start")) {
          try {
            start = INPUT_DATETIME_FORMAT.parse(object.optString("start"));
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
        if (!object.isNull("end")) {
          try {
            end = INPUT_DATETIME_FORMAT.parse(object.optString("end"));
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
      }

      @Override
      public String toString() {
        return "{" +
          "id: " + id +
          ", start: " + start +
          ", end: " + end +
          ", title: " + title +
          ", description: " + description +
          "}";
      }
    }
  }

  /**
   * ProgramDetailComponent has no instance fields, so a fresh instance takes the place of the
   * restored one without reading the Parcel.
   */
  public static final Parcelable.Creator<ProgramDetailComponent> CREATOR =
    new Parcelable.Creator<ProgramDetailComponent>() {

      @Override
      public ProgramDetailComponent createFromParcel(Parcel source) {
        return new ProgramDetailComponent();
      }

      @Override
      public ProgramDetailComponent[] newArray(int size) {
        return new ProgramDetailComponent[size];
      }
    };

}
