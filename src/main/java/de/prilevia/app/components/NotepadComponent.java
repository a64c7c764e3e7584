/*
 * Shows the exhibitors saved in the notepad as a list and lets the user remove or open each one.
 * Selecting the navigation item stores that item in the arguments and swaps in
 * ExhibitorListFragment. That fragment's adapter pulls the saved entries from Notepad and reloads
 * them on every resume and after each removal. While the view exists, a data observer switches
 * between the list and the empty text whenever the adapter reports a change. Tapping a row either
 * removes the entry or hands its FI_ID to ExhibitorComponent.
 */
package de.prilevia.app.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.prilevia.app.R;
import de.prilevia.app.utils.Notepad;
import de.prilevia.app.utils.SimpleDividerItemDecoration;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotepadComponent extends Component {

  public static final String NAV_ITEM = "NotepadComponent.NAV_ITEM";

  @Override
  public int getCount() {
    return -1;
  }

  @Override
  public void onClick(MainActivity context, NavDrawerItem navigationItem, Bundle arguments) {
    // The fragment reads this item back in onResume for its title and passes it on when opening an
    // exhibitor, so it must be in the arguments before they are set on the fragment. The caller's
    // Bundle itself is changed.
    arguments.putParcelable(NAV_ITEM, navigationItem);
    Fragment exhibitorListFragment = new ExhibitorListFragment();
    exhibitorListFragment.setArguments(arguments);

    context.switchContent(exhibitorListFragment, navigationItem.getTitle());
  }

  public static class ExhibitorListFragment extends Fragment {
    /**
     * Built together with the fragment, so the constructor's loadData fills entries before any
     * view asks for a count.
     */
    private ExhibitorAdapter adapter = new ExhibitorAdapter();
    /**
     * Registered on the adapter while the view exists; the adapter outlives the view.
     */
    private RecyclerView.AdapterDataObserver emptyObserver;

    @Override
    public void onResume() {
      super.onResume();
      // Reloading here picks up notepad changes made while the fragment was not resumed. Since
      // onViewCreated has already registered emptyObserver, the notifyDataSetChanged in loadData
      // also sets the visibility of the list and the empty text.
      adapter.loadData();
      ((MainActivity) getActivity()).setTitle(((NavDrawerItem) getArguments().getParcelable(NAV_ITEM)).getTitle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_notepad, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      final RecyclerView exhibitorView = (RecyclerView) view.findViewById(R.id.notepad_list);
      exhibitorView.setLayoutManager(new LinearLayoutManager(getActivity()));
      exhibitorView.setAdapter(adapter);
      exhibitorView.setVisibility(View.VISIBLE);
      exhibitorView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.line_divider));

      final TextView emptyList = (TextView) view.findViewById(R.id.notepad_empty);
      // Stays hidden until the first onChanged, which comes from the loadData call in onResume.
      emptyList.setVisibility(View.GONE);

      // The observer is kept in a field so that onDestroyView can unregister exactly this one;
      // otherwise each recreated view would add another observer that is bound to stale views.
      adapter.registerAdapterDataObserver(emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
          // With at least one entry the list is shown and the empty text hidden.
          boolean hasEntries = adapter.getItemCount() > 0;
          exhibitorView.setVisibility(hasEntries ? View.VISIBLE : View.GONE);
          emptyList.setVisibility(hasEntries ? View.GONE : View.VISIBLE);
        }
      });
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();
      adapter.unregisterAdapterDataObserver(emptyObserver);
    }

    class ExhibitorAdapter extends RecyclerView.Adapter<ExhibitorHolder> {
      private JSONArray entries;

      public ExhibitorAdapter() {
        loadData();
      }

      /**
       * Replaces the whole array rather than patching it, so every removal and every resume
       * rebinds all rows.
       */
      public void loadData() {
        entries = Notepad.getJSON();
        notifyDataSetChanged();
      }

      @Override
      public ExhibitorHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ExhibitorHolder(LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.exhibitor_entry, viewGroup, false));
      }

      @Override
      public void onBindViewHolder(ExhibitorHolder recyclerHolder, int position) {
        recyclerHolder.bind(entries.optJSONObject(position));
      }

      @Override
      public int getItemCount() {
        return entries.length();
      }
    }

    class ExhibitorHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private JSONObject item;
      private TextView title;
      private TextView hall;
      private TextView address;
      private ImageView notepadStatus;
      private ImageView fairNewsStatus;
      private View clickHandler;

      public ExhibitorHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        title = (TextView) itemView.findViewById(R.id.exhibitor_name);
        hall = (TextView) itemView.findViewById(R.id.exhibitor_hall);
        address = (TextView) itemView.findViewById(R.id.exhibitor_address);
        notepadStatus = (ImageView) itemView.findViewById(R.id.exhibitor_favorite_button);
        fairNewsStatus = (ImageView) itemView.findViewById(R.id.exhibitor_news);
        clickHandler = itemView.findViewById(R.id.exhibitor_click_handler);
      }

      private void bind(JSONObject item) {
        this.item = item;
        title.setText(ExhibitorComponent.getCompanyTitle(item));
        // The stand line fills exhibitor_stand with hall and Stand. The address reads Plz, Ort and
        // the country in brackets, e.g. "12345 Town (XY)", and uses Land_Alt whenever Land is null
        // or absent.
        hall.setText(getString(R.string.exhibitor_stand, item.optString("hall"), item.optString("Stand")));
        address.setText(item.optString("Plz") + " " + item.optString("Ort") + " ("
          + (item.isNull("Land") ? item.optString("Land_Alt") : item.optString("Land")) + ")");
        // The filled icon marks an FI_ID that Notepad still contains.
        notepadStatus.setImageResource(Notepad.contains(item.optInt("FI_ID")) ? R.drawable.navigation_fav_button_a
          : R.drawable.navigation_fav_button);
        notepadStatus.setOnClickListener(this);
        clickHandler.setOnClickListener(this);
        // optInt gives 0 for a missing count, so the news marker then stays hidden.
        fairNewsStatus.setVisibility(item.optInt("fairnews_count") > 0 ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onClick(View v) {
        // The favorite button area removes the entry, the rest of the row opens the exhibitor
        if (v == notepadStatus || v == clickHandler) {
          // Removal resets the icon at once, then loadData rebuilds the list so the row
          // disappears. If it was the last entry, emptyObserver swaps in the empty text.
          int id = item.optInt("FI_ID");
          Notepad.remove(id);
          notepadStatus.setImageResource(R.drawable.navigation_fav_button);
          Toast.makeText(getActivity(),
            getString(R.string.exhibitor_removed_from_notepad, ExhibitorComponent.getCompanyTitle(item)),
            Toast.LENGTH_SHORT).show();
          adapter.loadData();
        } else {
          // Opening goes through ExhibitorComponent's own navigation, keyed by FI_ID and carrying
          // this screen's navigation item.
          Bundle args = new Bundle();
          args.putInt(ExhibitorComponent.ID, item.optInt("FI_ID"));
          new ExhibitorComponent()
            .onClick((MainActivity) getActivity(),
              (NavDrawerItem) getArguments().getParcelable(NAV_ITEM), args);
        }
      }
    }
  }
}
