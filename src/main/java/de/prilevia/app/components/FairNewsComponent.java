/*
 * Feeds a paged list of fair news: each page is loaded by a signed GET whose start offset comes
 * from the list adapter, and each row shows company, title, language and date from one JSON item.
 * Tapping a row opens the news detail with that item's ID.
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

import org.json.JSONObject;

public class FairNewsComponent extends ListComponent
{
	/**
	 * Rebuilds through the parcel constructor, which hands the parcel to ListComponent.
	 */
	public static final Parcelable.Creator<FairNewsComponent> CREATOR = new Parcelable.Creator<FairNewsComponent>()
	{
		public FairNewsComponent createFromParcel(Parcel source)
		{
			return new FairNewsComponent(source);
		}

		public FairNewsComponent[] newArray(int size)
		{
			return new FairNewsComponent[size];
		}
	};

	public FairNewsComponent()
	{
		super();
	}

	protected FairNewsComponent(Parcel source)
	{
		super(source);
	}

	@Override
	public void handleItemClick( Context context, int position, JSONObject data, Bundle arguments )
	{
		Bundle bundle = new Bundle();
		bundle.putString("id", data.optString("ID"));

		// arguments must hold the navigation item under NAV_ITEM. The cast fails on any other
		// type.
		new FairNewsDetailComponent().onClick((MainActivity) context, (NavDrawerMenuItem) arguments.get(NAV_ITEM), bundle);
	}

	@Override
	public Loader<JSONObject> createLoader( Context context, EntryList.ListAdapter adapter )
	{
		// The offset comes from adapter.getNext(), so each load asks for the following slice, e.g.
		// an offset of 20 gives "fairnews?start=20&lang=" plus the app language.
		return new SignedRequestLoader(context, Request.Method.GET, "fairnews?start=" + adapter.getNext() + "&lang=" + SensorTestApplication.getLanguage());
	}

	@Override
	public View createItemView( Context context, int position, JSONObject data, View convertView, ViewGroup parent )
	{
		final ViewHolder holder;

		// A recycled row is reused only when its tag is this holder type; otherwise a new row is
		// inflated and its text views are looked up once and cached in the holder.
		if ((convertView != null) && (convertView.getTag() instanceof ViewHolder))
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.fairnews_entry, parent, false);
			convertView.setTag(holder);

			holder.company = (TextView) convertView.findViewById(R.id.fairnews_company);
			holder.language = (TextView) convertView.findViewById(R.id.fairnews_language);
			holder.title = (TextView) convertView.findViewById(R.id.fairnews_title);
			holder.date = (TextView) convertView.findViewById(R.id.fairnews_date);
		}

		holder.company.setText(ExhibitorComponent.getCompanyTitle(data));
		// Titel_alt is shown when Titel is missing or null; the company line uses the shared
		// exhibitor helper.
		holder.title.setText(data.isNull("Titel") ? data.optString("Titel_alt") : data.optString("Titel"));
		holder.language.setText(data.optString("default_language").toUpperCase());
		holder.date.setText(data.optString("OnlyDate"));

		return convertView;
	}

	/**
	 * Caches a row's text views so rebinding a recycled row skips findViewById.
	 */
	class ViewHolder
	{
		TextView company;
		TextView title;
		TextView language;
		TextView date;
	}
}
