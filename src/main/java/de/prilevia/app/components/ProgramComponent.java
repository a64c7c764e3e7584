/*
 * Lists program entries fetched page by page through a signed GET request and opens the details of
 * a tapped entry. createLoader builds the request from the adapter's next start value and the app
 * language. createItemView renders each JSON entry as a title plus a date range. handleItemClick
 * passes the whole entry as a JSON string to ProgramDetailComponent, which parses it again to
 * build its day list. CREATOR and the Parcel constructor let the component be restored from a
 * Parcel through the ListComponent base.
 */
package de.prilevia.app.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.ListComponent;
import de.garsavan.commonlibrary.navigation.NavDrawerMenuItem;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequestLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ProgramComponent extends ListComponent {

  @Override
  public Loader<JSONObject> createLoader(Context context, ListComponent.EntryList.ListAdapter listAdapter) {
    return new SignedRequestLoader(context, Request.Method.GET,
      "programs?start=" + listAdapter.getNext() + "&lang=" + SensorTestApplication.getLanguage());
  }

  @Override
  public View createItemView(Context context, int index, JSONObject entry, View view, ViewGroup viewGroup) {
    ViewHolder holder;
    // A recycled view is reused only when its tag is this ViewHolder; anything else is inflated
    // fresh.
    if (view != null && view.getTag() instanceof ViewHolder) {
      holder = (ViewHolder) view.getTag();
    } else {
      holder = new ViewHolder();
      view = LayoutInflater.from(context).inflate(R.layout.program_entry, viewGroup, false);
      view.setTag(holder);
      holder.title = (TextView) view.findViewById(R.id.program_title);
      holder.dateRange = (TextView) view.findViewById(R.id.program_date_range);
    }

    holder.title.setText(entry.optString("title"));
    SimpleDateFormat inputDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    SimpleDateFormat outputDF = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    // Start and end are each reformatted from yyyy-MM-dd HH:mm:ss to dd.MM.yyyy and joined as
    // "start - end". With only an end the text reads " - end". A null, missing or unparseable
    // value is left out; an unparseable one first prints its stack trace.
    StringBuilder dateRange = new StringBuilder();
    if (!entry.isNull("start")) {
      try {
        Date startDate = inputDF.parse(entry.optString("start"));
        dateRange.append(outputDF.format(startDate));
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    if (!entry.isNull("end")) {
      try {
        Date endDate = inputDF.parse(entry.optString("end"));
        dateRange.append(" - ").append(outputDF.format(endDate));
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    holder.dateRange.setText(dateRange.toString());
    return view;
  }

  @Override
  public void handleItemClick(Context context, int position, JSONObject entry, Bundle arguments) {
    Bundle args = new Bundle();
    args.putString(ProgramDetailComponent.TITLE, entry.optString("title"));
    // The detail screen rebuilds its days and events from this string, so the whole entry is
    // passed, not just an id.
    args.putString(ProgramDetailComponent.DATA, entry.toString());
    new ProgramDetailComponent()
      .onClick((MainActivity) context, (NavDrawerMenuItem) arguments.get(NAV_ITEM), args);
  }

  class ViewHolder {
    TextView title;
    TextView dateRange;
  }

  /**
   * Restores through the Parcel constructor, so the ListComponent base constructor receives the
   * Parcel.
   */
  public static final Parcelable.Creator<ProgramComponent> CREATOR =
    new Parcelable.Creator<ProgramComponent>() {
      @Override
      public ProgramComponent createFromParcel(Parcel in) {
        return new ProgramComponent(in);
      }

      @Override
      public ProgramComponent[] newArray(int size) {
        return new ProgramComponent[size];
      }
    };

  public ProgramComponent() {

  }

  protected ProgramComponent(Parcel in) {
    super(in);
  }
}
