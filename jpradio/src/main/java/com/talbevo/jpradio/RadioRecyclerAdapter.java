/*
 * Binds StationModel rows to one of two layouts, chosen once from the isGridView preference. The
 * filter swaps in a new filteredstationsArray, and onBindViewHolder, getItemCount and the click
 * handlers all index that list, so positions always refer to the filtered view. The favourite
 * checkbox writes straight to FavoriteList, the same list that the favourites filter reads.
 */
package com.talbevo.jpradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talbevo.jpradio.classes.StationModel;
import com.talbevo.jpradio.utils.RadioUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for station rows, shown as a list or a grid, with a filter and a favourite checkbox on
 * each row. filteredstationsArray holds what is displayed; values holds the full set that
 * filtering always starts from. The row whose station hashCode is ijkPlayerRadioService.GROP
 * shows the player state.
 */
public class RadioRecyclerAdapter extends RecyclerView.Adapter<RadioRecyclerAdapter.StationViewHolder> implements Filterable {

    /**
     * Replaced whole by publishResults; the code shown never changes it in place.
     */
    List<StationModel> filteredstationsArray;
    /**
     * The adapter's own copy of the constructor's stations, so later changes to the caller's list
     * don't reach the filter.
     */
    List<StationModel> values = new ArrayList<StationModel>();
    private ItemClickListener clickListener;
    private Context mContext;
    private ModelFilter filter;
    private boolean isGrid;
    private Typeface typeLight;

    public RadioRecyclerAdapter(Context cont, List<StationModel> myDataset) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
        // Read once, so a changed preference only takes effect in a new adapter.
        isGrid = prefs.getBoolean("isGridView", false);
        mContext = cont;
        values.addAll(myDataset);
        filteredstationsArray = new ArrayList<StationModel>(myDataset);
        typeLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/roboto_light.ttf");
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 for the list layout and 0 for the grid, so all rows of one
        // adapter share a layout.
        int layout = viewType == 1 ? R.layout.item_station : R.layout.item_station_grid;
        return new StationViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(StationViewHolder v, int position) {
        final StationModel station = filteredstationsArray.get(position);
        String img = station.getImg();
        // A null image, an empty one, or one containing "drawable" skips Glide; a failed Glide
        // load falls back to the same ic_logo through error().
        if (img == null || img.isEmpty() || img.contains("drawable")) {
            v.logo.setImageResource(R.drawable.ic_logo);
        } else {
            try {
                Glide.with(mContext).load(img).error(R.drawable.ic_logo).into(v.logo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        v.name.setText(station.getName());
        v.name.setTypeface(typeLight);
        v.desc.setText(station.getCountry() + " " + station.getType());
        // Cleared before setChecked because a recycled holder still carries the previous station's
        // listener. That listener would otherwise add or remove the old station in FavoriteList
        // when the box is set for this one.
        v.favorite.setOnCheckedChangeListener(null);
        v.favorite.setChecked(FavoriteList.isFavorite(station.getId()));
        v.favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    FavoriteList.add(station.getId());
                    RadioUtils.toastlong(mContext, station.getName() + " " + mContext.getString(R.string.add_to_fav));
                } else {
                    FavoriteList.remove(station.getId());
                }
            }
        });
        // Only the station whose hashCode equals GROP reads STATE; every other row gets 2, which
        // falls to the hidden branch. The hashCode comes from id, name and url, so a reloaded copy
        // of the same station still matches. STATE 1 shows the play icon and STATE 3 the sync
        // icon.
        int state = station.hashCode() == ijkPlayerRadioService.GROP ? ijkPlayerRadioService.STATE : 2;
        if (state == 1) {
            v.state.setImageResource(android.R.drawable.ic_media_play);
            v.state.setVisibility(View.VISIBLE);
        } else if (state == 3) {
            v.state.setImageResource(android.R.drawable.ic_popup_sync);
            v.state.setVisibility(View.VISIBLE);
        } else {
            v.state.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return filteredstationsArray.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isGrid ? 0 : 1;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ModelFilter();
        }
        return filter;
    }

    /**
     * The three cat_filter strings pick favourites, radio or TV stations; a name of the states
     * array picks that state; any other text matches name, type or state, ignoring case. Empty
     * text shows all.
     */
    private class ModelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint is treated as empty text, which matches every station.
            String text = constraint == null ? "" : constraint.toString();
            // Looked up once per filtering run rather than once per station. A text that is also a
            // cat_filter string is caught by the earlier branches first.
            boolean isState = Arrays.asList(mContext.getResources().getStringArray(R.array.states)).contains(text);
            List<StationModel> list = new ArrayList<StationModel>();
            // Runs on the Filter's worker thread and reads values and FavoriteList from there; the
            // results reach the displayed list only in publishResults.
            for (StationModel s : values) {
                boolean match;
                if (text.isEmpty()) {
                    match = true;
                } else if (text.equals(mContext.getString(R.string.cat_filter_fav_stations))) {
                    match = FavoriteList.isFavorite(s.getId());
                } else if (text.equals(mContext.getString(R.string.cat_filter_radio_stations))) {
                    match = "radio".equalsIgnoreCase(s.getType());
                } else if (text.equals(mContext.getString(R.string.cat_filter_tv_stations))) {
                    match = "tv".equalsIgnoreCase(s.getType());
                } else if (isState) {
                    // A state name must equal the station's country, ignoring case, not just occur
                    // inside it.
                    match = text.equalsIgnoreCase(s.getCountry());
                } else {
                    String lower = text.toLowerCase();
                    // The fields are joined with newlines so a query can't match across a field
                    // boundary. Name "Jazz" and type "radio" give "jazz\nradio\n...", so "zzra"
                    // finds nothing while "jazz" does.
                    match = (s.getName() + "\n" + s.getType() + "\n" + s.getCountry()).toLowerCase().contains(lower);
                }
                if (match) {
                    list.add(s);
                }
            }
            FilterResults results = new FilterResults();
            results.values = list;
            results.count = list.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. The list is replaced, not copied, and notifyDataSetChanged
            // redraws every row because no per-item diff is made.
            filteredstationsArray = (List<StationModel>) results.values;
            notifyDataSetChanged();
        }
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView logo;
        TextView name;
        TextView desc;
        CheckBox favorite;
        ImageView state;

        public StationViewHolder(View v) {
            super(v);
            logo = v.findViewById(R.id.station_logo);
            name = v.findViewById(R.id.station_name);
            desc = v.findViewById(R.id.station_desc);
            favorite = v.findViewById(R.id.station_fav);
            state = v.findViewById(R.id.station_state);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while the holder is being removed or
            // rebound; the guard keeps that value from indexing filteredstationsArray.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onClick(view, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onLongClick(view, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
            // false leaves the long click unconsumed.
            return false;
        }
    }
}
