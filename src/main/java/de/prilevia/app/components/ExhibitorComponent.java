/*
 * Shows one exhibitor's details. A navigation click fetches the exhibitor record by id over a
 * signed request, and the JSON reply is passed as a string argument into a fragment that becomes
 * the activity's content. The fragment parses that string once on attach and builds everything
 * from the resulting object: the title, a notepad star toggle, an add-contact action and a tab
 * pager. The pager fixes its tabs once from the data: address always, then products and novelties
 * only when their arrays are non-empty. The company-name helper is static and is also used by the
 * fair news list.
 */
package de.prilevia.app.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.garsavan.commonlibrary.views.SlidingTabLayout;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequest;
import de.prilevia.app.utils.Notepad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorComponent extends Component
{
	/**
	 * Argument keys: loadFragment sets NAV_ITEM, PARAMS and DATA and the fragment reads them back;
	 * ID is read from the click params to build the request path.
	 */
	public static final String NAV_ITEM = "ExhibitorComponent.navigation_item";
	public static final String ID = "ExhibitorComponent.id";
	public static final String PARAMS = "ExhibitorComponent.params";
	public static final String DATA = "ExhibitorComponent.data";

	/**
	 * Rebuilds through the parcel constructor, which reads nothing, matching writeToParcel, which
	 * writes nothing; the component carries no state of its own.
	 */
	public static final Parcelable.Creator<ExhibitorComponent> CREATOR = new Parcelable.Creator<ExhibitorComponent>()
	{
		public ExhibitorComponent createFromParcel(Parcel source)
		{
			return new ExhibitorComponent(source);
		}

		public ExhibitorComponent[] newArray(int size)
		{
			return new ExhibitorComponent[size];
		}
	};

	public ExhibitorComponent()
	{
	}

	protected ExhibitorComponent(Parcel source)
	{
	}

	/**
	 * Joins the non-null values of Firma0, Firma1 and Firma2 in that order, separated by single
	 * spaces; isNull is true for both missing keys and JSON null, so either is skipped. Example:
	 * Firma0 "Alpha", Firma1 null, Firma2 "Beta" gives "Alpha Beta". With none present the result
	 * is the empty string, which onResume treats as no title.
	 */
	public static String getCompanyTitle(final JSONObject object)
	{
		StringBuilder companyTitle = new StringBuilder();

		for (int i = 0; i < 3; i++)
		{
			if (!object.isNull("Firma" + i))
			{
				companyTitle.append(object.optString("Firma" + i));
				companyTitle.append(' ');
			}
		}

		// trim drops the trailing space left after the last appended part.
		return companyTitle.toString().trim();
	}

	public void onClick( final MainActivity activity, final NavDrawerItem item, final Bundle params )
	{
		// The dialog cannot be cancelled, so the user waits until one of the two listeners
		// dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.loading_entry));
		progressDialog.setCancelable(false);

		progressDialog.show();

		// Requests "exhibitors/<id>" with "lang=" plus the app language as query, e.g. ID 17 gives
		// "exhibitors/17"; Bundle.getInt yields 0 when ID is absent.
		SensorTestApplication.addToRequestQueue(new SignedRequest("exhibitors/" + params.getInt(ID), "lang=" + SensorTestApplication.getLanguage(),
			new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					// The fragment is switched in before the dialog is dismissed.
					loadFragment(activity, item, params, response);
					progressDialog.dismiss();
				}
			}
			, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// On failure no fragment is shown; the error message is formatted into the
				// api_error string and the dialog is closed so the screen is usable again.
				Toast.makeText(activity, activity.getString(R.string.api_error, error.getMessage()), Toast.LENGTH_SHORT).show();
				error.printStackTrace();
				progressDialog.dismiss();
			}
		}));
	}

	/**
	 * The JSON is stored as its string form because a Bundle cannot hold a JSONObject;
	 * ExhibitorFragment.onAttach parses it back. The company title from the same response is
	 * passed along with the fragment.
	 */
	protected void loadFragment(MainActivity activity, NavDrawerItem item, Bundle params, JSONObject response)
	{
		Bundle bundle = new Bundle();

		bundle.putParcelable(NAV_ITEM, item);
		bundle.putParcelable(PARAMS, params);
		bundle.putString(DATA, response.toString());

		ExhibitorFragment fragment = new ExhibitorFragment();
		fragment.setArguments(bundle);

		activity.switchContent(fragment, getCompanyTitle(response));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	}

	public static class ExhibitorFragment extends Fragment
	{
		/**
		 * Parsed exhibitor record, set in onAttach before any view or menu callback reads it and
		 * never null afterwards.
		 */
		private JSONObject data;

		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);

			try
			{
				data = new JSONObject(getArguments().getString(DATA));
			}
			catch (JSONException e)
			{
				// A malformed DATA string falls back to an empty object, so every later opt lookup
				// returns its default instead of throwing.
				data = new JSONObject();
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();

			String companyTitle = getCompanyTitle(data);

			// An empty title (no Firma values) leaves the current activity title unchanged.
			if (!companyTitle.isEmpty())
			{
				((MainActivity) getActivity()).setTitle(companyTitle);
			}

			// The menu is enabled only here, so onCreateOptionsMenu runs with data already parsed.
			setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.fragment_exhibitor, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			ViewPager viewPager = (ViewPager) view.findViewById(R.id.exhibitor_view_pager);
			// The adapter reads data in its constructor, so the tab set is fixed when the view is
			// created.
			viewPager.setAdapter(new ExhibitorPagerAdapter((MainActivity) getActivity()));

			SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.exhibitor_tabs);
			tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_indicator_color));
			tabLayout.setViewPager(viewPager);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			inflater.inflate(R.menu.exhibitor, menu);

			// FI_ID is the notepad key; optInt yields 0 when it is missing. A filled star marks an
			// exhibitor already in the notepad, otherwise the menu resource's icon stays.
			if (Notepad.contains(data.optInt("FI_ID")))
			{
				menu.findItem(R.id.exhibitor_add_to_notepad).setIcon(R.drawable.ic_star_white_24dp);
			}
		}

		@Override
		public boolean onOptionsItemSelected( MenuItem item )
		{
			final boolean res;

			switch(item.getItemId())
			{
				case R.id.exhibitor_add_to_notepad:
				{
					final int id = data.optInt("FI_ID");
					// Toggles membership; icon and toast follow whichever branch ran, so the star
					// matches the notepad state after each tap. Adding stores the whole data
					// object under the id.
					boolean inList = Notepad.contains(id);

					if (inList) // Remove from notepad
					{
						Notepad.remove(id);
						item.setIcon(R.drawable.ic_star_outline_white_24dp);
						Toast.makeText(getActivity(), getString(R.string.exhibitor_removed_from_notepad, getCompanyTitle(data)), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Notepad.add(id, data);
						item.setIcon(R.drawable.ic_star_white_24dp);
						Toast.makeText(getActivity(), getString(R.string.ehxibitor_added_to_notepad, getCompanyTitle(data)), Toast.LENGTH_SHORT).show();
					}
					res = true;
					break;
				}
				case R.id.exhibitor_add_contact:
				{
					// Opens the system contact editor prefilled with work details, which the user
					// confirms there. Name is "Vorname" and "Nachname" joined by a space; postal
					// is street, then ", ", then postcode, a space and city. Missing fields become
					// empty strings through optString.
					Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
					intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

					intent.putExtra(ContactsContract.Intents.Insert.NAME, data.optString("Vorname") + " " + data.optString("Nachname"));
					intent.putExtra(ContactsContract.Intents.Insert.COMPANY, getCompanyTitle(data));
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, data.optString("EMail"));
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, data.optString("Telefon"));
					intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
					intent.putExtra(ContactsContract.Intents.Insert.POSTAL, data.optString("Strasse") + ", " + data.optString("Plz") + " " + data.optString("Ort"));
					intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

					startActivity(intent);

					res = true;
					break;
				}
				default:
				{
					// Any other item gets the default fragment handling.
					res = super.onOptionsItemSelected(item);
				}
			}

			return res;
		}

		/**
		 * Maps a tab type to its page builder: 0 address, 1 products, 2 novelties; any other type
		 * returns null. Each builder attaches its view to the container itself, and the returned
		 * view is the object the pager later compares in isViewFromObject and removes in
		 * destroyItem.
		 */
		protected View createTabPage(ViewGroup container, int type)
		{
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = null;

			switch (type)
			{
				case 0:
					view = createAddressPage(inflater, container);
					break;

				case 1:
					view = createProductsPage(inflater, container);
					break;

				case 2:
					view = createNoveltiesPage(inflater, container);
					break;

				default:
					break;
			}

			return view;
		}

		protected View createAddressPage(LayoutInflater inflater, ViewGroup container)
		{
			View view = inflater.inflate(R.layout.exhibitor_address, container, false);
			// A PagerAdapter must attach its page views itself, so the builder adds the view
			// before returning it.
			container.addView(view);

			TextView textView = (TextView) view.findViewById(R.id.exhibitor_company_title);
			textView.setText(getCompanyTitle(data));

			textView = (TextView) view.findViewById(R.id.exhibitor_address_street);
			textView.setText(data.optString("Strasse"));

			String language = SensorTestApplication.getLanguage();
			textView = (TextView) view.findViewById(R.id.exhibitor_address_city);
			// City line is "postcode city (country)", with the country read from a key suffixed by
			// the app language, e.g. language "de" reads "Land_de".
			textView.setText(data.optString("Plz") + " " + data.optString("Ort") + " (" + data.optString("Land_" + language) + ")");

			// Each contact row is shown only when its field is present, non-null and non-empty;
			// otherwise the row keeps the layout's own visibility.
			if (!data.isNull("Telefon") && !TextUtils.isEmpty(data.optString("Telefon")))
			{
				textView = (TextView) view.findViewById(R.id.exhibitor_phone);
				textView.setText(getString(R.string.exhibitor_phone, data.optString("Telefon")));
				textView.setVisibility(View.VISIBLE);
			}

			if (!data.isNull("Telefax") && !TextUtils.isEmpty(data.optString("Telefax")))
			{
				textView = (TextView) view.findViewById(R.id.exhibitor_fax);
				textView.setText(getString(R.string.exhibitor_fax, data.optString("Telefax")));
				textView.setVisibility(View.VISIBLE);
			}

			if (!data.isNull("EMail") && !TextUtils.isEmpty(data.optString("EMail")))
			{
				textView = (TextView) view.findViewById(R.id.exhibitor_email);
				textView.setText(getString(R.string.exhibitor_email, data.optString("EMail")));
				textView.setVisibility(View.VISIBLE);
			}

			if (!data.isNull("Internet") && !TextUtils.isEmpty(data.optString("Internet")))
			{
				textView = (TextView) view.findViewById(R.id.exhibitor_internet);
				textView.setText(getString(R.string.exhibitor_internet, data.optString("Internet")));
				textView.setVisibility(View.VISIBLE);
			}

			return view;
		}

		protected View createProductsPage( LayoutInflater inflater, ViewGroup container )
		{
			View view = inflater.inflate(R.layout.exhibitor_products, container, false);
			container.addView(view);

			TextView textView = (TextView) view.findViewById(R.id.exhibitor_company_title);
			textView.setText(getCompanyTitle(data));

			textView = (TextView) view.findViewById(R.id.exhibitor_description);
			// Katalog_Alt is used only when Katalog is missing or null.
			String description =
				data.isNull("Katalog") ? data.optString("Katalog_Alt") : data.optString("Katalog");

			// The literal "null" is rejected too, since optString can return that text for a JSON
			// null value; with no usable description the view is hidden.
			if (!TextUtils.isEmpty(description) && !description.equals("null"))
			{
				textView.setText(description);
				textView.setVisibility(View.VISIBLE);
			}
			else
			{
				textView.setVisibility(View.GONE);
			}

			// This page is built only for type 1, which the adapter adds only when Products is a
			// non-empty array.
			final JSONArray entries = data.optJSONArray("Products");
			LinearLayout listView = (LinearLayout) view.findViewById(R.id.exhibitor_products_list);
			int dividerColor = getResources().getColor(R.color.divider_color);

			int length = entries.length();

			for (int i = 0; i < length; i++)
			{
				final JSONObject entry = entries.optJSONObject(i);

				// A 1-pixel divider goes before every entry but the first, so n entries get n-1
				// dividers.
				if (i > 0)
				{
					View divider = new View(getActivity());
					divider.setBackgroundColor(dividerColor);
					divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
					listView.addView(divider);
				}

				View entryView = inflater.inflate(R.layout.product_group_entry, listView, false);
				listView.addView(entryView);

				TextView number = (TextView) entryView.findViewById(R.id.product_group_value_number);
				number.setText(entry.optString("Nom_Nr"));

				TextView title = (TextView) entryView.findViewById(R.id.product_group_value_title);
				title.setText(entry.optString("Bezeichnung"));

				entryView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Bundle bundle = new Bundle();
						// Tapping a product group runs a search filtered to it, e.g. Nom_ID 42
						// gives the query "productgroups[]=42", titled with the group name and
						// passing on the navigation item from the arguments.
						bundle.putString(SearchResultComponent.QUERY, "productgroups[]=" + entry.optInt("Nom_ID"));
						bundle.putString(SearchResultComponent.TITLE, entry.optString("Bezeichnung"));

						new SearchResultComponent().onClick((MainActivity) getActivity(), (NavDrawerItem) getArguments().getParcelable(NAV_ITEM), bundle);
					}
				});
			}

			return view;
		}

		protected View createNoveltiesPage(LayoutInflater inflater, ViewGroup container)
		{
			View view = inflater.inflate(R.layout.exhibitor_novelties, container, false);
			container.addView(view);

			TextView textView = (TextView) view.findViewById(R.id.exhibitor_company_title);
			textView.setText(getCompanyTitle(data));

			// As with products, the adapter adds type 2 only when Fairnews is a non-empty array.
			final JSONArray entries = data.optJSONArray("Fairnews");
			LinearLayout listView = (LinearLayout) view.findViewById(R.id.exhibitor_novelties_list);
			int dividerColor = getResources().getColor(R.color.divider_color);

			int length = entries.length();

			// With no entries a bold, centred placeholder replaces the list.
			if (length > 0)
			{
				for (int i = 0; i < length; i++)
				{
					final JSONObject entry = entries.optJSONObject(i);

					if (i > 0)
					{
						View divider = new View(getActivity());
						divider.setBackgroundColor(dividerColor);
						divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
						listView.addView(divider);
					}

					View entryView = inflater.inflate(R.layout.exhibitor_fairnews_entry, listView, false);
					listView.addView(entryView);

					TextView language = (TextView) entryView.findViewById(R.id.fairnews_language);
					language.setText(entry.optString("default_language").toUpperCase());

					TextView title = (TextView) entryView.findViewById(R.id.fairnews_title);
					// Titel_alt is shown when Titel is missing or null; the language code above is
					// uppercased.
					title.setText(entry.isNull("Titel") ? entry.optString("Titel_alt") : entry.optString("Titel"));

					TextView date = (TextView) entryView.findViewById(R.id.fairnews_date);
					date.setText(entry.optString("OnlyDate"));

					entryView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Bundle bundle = new Bundle();
							// The detail component receives the entry's ID under "id", the same
							// key FairNewsComponent uses.
							bundle.putString("id", entry.optString("ID"));

							new FairNewsDetailComponent().onClick((MainActivity) getActivity(), (NavDrawerItem) getArguments().getParcelable(NAV_ITEM), bundle);
						}
					});
				}
			}
			else
			{
				TextView message = new TextView(getActivity());
				message.setText(getString(R.string.empty_list));
				message.setTypeface(Typeface.DEFAULT_BOLD);
				message.setGravity(Gravity.CENTER);

				listView.addView(message);
			}

			return view;
		}

		/**
		 * Tabs are chosen once in the constructor, so positions are dense and map to page types
		 * through TabEntry: with no products but some fair news, position 1 holds type 2.
		 */
		class ExhibitorPagerAdapter extends PagerAdapter
		{
			private List<TabEntry> tabTitles = new ArrayList<>();

			public ExhibitorPagerAdapter( MainActivity context )
			{
				// 0
				tabTitles.add(new TabEntry(0, context.getString(R.string.exhibitor_address)));

				// 1
				if (data.optJSONArray("Products") != null && (data.optJSONArray("Products").length() > 0))
				{
					tabTitles.add(new TabEntry(1, context.getString(R.string.exhibitor_prodocuts)));
				}

				// 2
				if (data.optJSONArray("Fairnews") != null && (data.optJSONArray("Fairnews").length() > 0))
				{
					tabTitles.add(new TabEntry(2, context.getString(R.string.exhibitor_novelties)));
				}
			}

			@Override
			public int getCount()
			{
				return tabTitles.size();
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return tabTitles.get(position).title;
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Each page object is its view, so an identity check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				return createTabPage(container, tabTitles.get(position).type);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				// Removes the view the builder added during instantiateItem.
				container.removeView((View) object);
			}

			/**
			 * Pairs a page type for createTabPage with its tab label.
			 */
			private class TabEntry
			{
				private int type;
				private String title;

				public TabEntry(int type, String title)
				{
					this.type = type;
					this.title = title;
				}
			}
		}
	}
}
