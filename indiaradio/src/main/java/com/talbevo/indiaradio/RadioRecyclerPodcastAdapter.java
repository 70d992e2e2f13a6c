/*
 * Binds a list of Podcast objects to a RecyclerView, drawing each one as a list row or a grid cell
 * according to a saved preference, and lets a text query narrow what is shown. The constructor
 * copies the podcasts into two lists: values keeps the full set and filteredstationsArray holds
 * what is displayed. Binding, the item count and the click handlers all read the displayed list,
 * while ModelFilter searches the full set and swaps its result in. Each item's favorite checkbox
 * writes to PodcastFavoriteList by title, and taps are passed to the registered
 * PodcastClickListener.
 */
package com.talbevo.indiaradio;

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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talbevo.indiaradio.classes.Podcast;
import com.talbevo.indiaradio.utils.RadioUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RadioRecyclerPodcastAdapter extends RecyclerView.Adapter<RadioRecyclerPodcastAdapter.PodcastViewHolder> implements Filterable {
    public static final String ID_DIVIDER = "#dfsddslssdf#";
    private static final String TAG = "RadioRecyclerPodcastAdapter";
    /**
     * Podcasts currently on screen; every adapter position indexes this list, and publishResults
     * replaces it after each search.
     */
    List<Podcast> filteredstationsArray;
    /**
     * Full unfiltered set that every search is run against.
     */
    private List<Podcast> values = new ArrayList<>();
    private PodcastClickListener clickListener;
    private Context mContext;
    private Typeface typeLight;
    private SharedPreferences mPrefs;
    private ModelFilter filter;
    /**
     * Read only once, in the constructor, so changing the isGridView preference later takes effect
     * only when a new adapter is built.
     */
    private boolean isGrid;


    public RadioRecyclerPodcastAdapter(Context context, List<Podcast> podcasts) {
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.isGrid = mPrefs.getBoolean("isGridView", false);
        // Both lists get their own copy of the input, so a search can replace the displayed list
        // without touching the full set.
        this.values.addAll(podcasts);
        this.mContext = context;

        this.filteredstationsArray = new ArrayList<Podcast>();

        this.filteredstationsArray.addAll(podcasts);
        // The font is loaded once here and reused for every title that is bound.
        this.typeLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
    }

    public void add(int position, String item) {
        notifyItemInserted(position);
    }

    public void remove(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        // viewType comes from getItemViewType: 1 inflates the list row, and any other value (0
        // when isGrid is set) inflates the grid cell.
        if (viewType == 1) {
            v = inflater.inflate(R.layout.item_podcast, parent, false);
            return new PodcastListView(v);
        } else {
            v = inflater.inflate(R.layout.item_podcast_grid, parent, false);
            return new PodcastGridView(v);
        }
    }

    //allow clicks events to be caught
    public void setClickListener(PodcastClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(PodcastViewHolder holder, int position) {
        final Podcast p = this.filteredstationsArray.get(position);
        if (holder.getItemViewType() == 1) {
            final PodcastListView v = (PodcastListView) holder;
            // Exceptions thrown while starting the image load are printed and do not stop the text
            // and checkbox below from being bound.
            try {
                Glide.with(mContext)
                        .load(p.getImg())
                        .error(R.drawable.ic_stub)
                        .into(v.podcastimg);

            } catch (Exception e) {
                e.printStackTrace();
            }

            v.podcasttitle.setText(p.getTitle());
            v.podcasttitle.setTypeface(typeLight);
            v.podcastcategory.setText(p.getCategory());
            // Holders are recycled, so the old listener must be detached first; otherwise
            // setChecked would fire it and add or remove the favorite of the podcast this holder
            // showed before.
            v.podcastfavorite.setOnCheckedChangeListener(null);
            // Checked state is looked up by title, the same key OnFavoriteChangeListener uses when
            // it writes.
            v.podcastfavorite.setChecked(PodcastFavoriteList.isPodcastFavorite(p.getTitle()));
            v.podcastfavorite.setOnCheckedChangeListener(new OnFavoriteChangeListener(p.getId(), p.getTitle()));


        } else if (holder.getItemViewType() == 0) {
            final PodcastGridView v = (PodcastGridView) holder;
            try {
                Glide.with(mContext)
                        .load(p.getImg())
                        .error(R.drawable.ic_stub_grid)
                        .into(v.gridpodcastimg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            v.gridpodcasttitle.setText(p.getTitle());
            v.gridpodcasttitle.setTypeface(typeLight);
            v.gridpodcategory.setText(p.getCategory());
            // Same detach-then-set order as the list branch, for the same reason.
            v.gridpodcastfavorite.setOnCheckedChangeListener(null);
            v.gridpodcastfavorite.setChecked(PodcastFavoriteList.isPodcastFavorite(p.getTitle()));
            v.gridpodcastfavorite.setOnCheckedChangeListener(new OnFavoriteChangeListener(p.getId(), p.getTitle()));
        }

    }


    @Override
    public int getItemCount() {
        // Follows the displayed list, so a query that matches nothing gives 0 items.
        return this.filteredstationsArray.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so every caller shares one filter.
        if (filter == null) {
            filter = new ModelFilter();
        }
        return filter;
    }

    @Override
    public int getItemViewType(int position) {
        if (isGrid) {
            return 0;
        } else {
            return 1;
        }
    }

    public int getImage(String imageName) {
        return mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
    }

    public static class PodcastViewHolder extends RecyclerView.ViewHolder {

        public PodcastViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Remembers the podcast's id and title for one bound row; the favorite list is updated only by
     * title.
     */
    private class OnFavoriteChangeListener implements CompoundButton.OnCheckedChangeListener {
        private String id;
        private String name;

        public OnFavoriteChangeListener(String podcastId, String name) {
            this.id = podcastId;
            this.name = name;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //add the podcast to favorites
            if (isChecked) {
                // Only checking shows a toast with the title; unchecking removes the favorite
                // silently.
                PodcastFavoriteList.add(name);
                RadioUtils.toastlong(mContext, name + " " + mContext.getString(R.string.add_to_fav));
            } else {
                PodcastFavoriteList.remove(name);
            }
        }
    }

    private class ModelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The query is lower-cased once, and each title and category is lower-cased below,
            // which makes the match case-insensitive.
            String filterString = constraint == null ? "" : constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();
            // if constraint is empty return the original names
            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<Podcast> list = new ArrayList<Podcast>();
                Podcast p;
                for (int i = 0; i < values.size(); i++) {
                    p = values.get(i);
                    // A substring match on title or category is enough; for example the query
                    // "News" becomes "news" and matches a title "Daily NEWS" or a category
                    // containing "news".
                    if (p.getTitle().toLowerCase().contains(filterString) ||
                            p.getCategory().toLowerCase().contains(filterString)) {
                        list.add(p);
                    }
                }
                results.count = list.size();
                results.values = list;
            } else {
                synchronized (this) {
                    // The full list itself, not a copy, becomes the displayed list, so an empty or
                    // null query brings back every podcast.
                    results.values = values;
                    results.count = values.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs after performFiltering; the whole displayed list is replaced and every row is
            // redrawn.
            filteredstationsArray = (ArrayList<Podcast>) results.values;
            notifyDataSetChanged();
        }
    }

    public class PodcastListView extends PodcastViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View layout;
        TextView podcasttitle;
        TextView podcastcategory;
        TextView podcastduration;
        CircleImageView podcastimg;
        CheckBox podcastfavorite;


        public PodcastListView(View v) {
            super(v);
            layout = v;
            podcasttitle = v.findViewById(R.id.item_podcast_title);
            podcastcategory = v.findViewById(R.id.item_podcast_category);
            podcastduration = v.findViewById(R.id.item_podcast_duration);
            podcastimg = v.findViewById(R.id.item_podcast_image);
            podcastfavorite = v.findViewById(R.id.item_podcast_favorite);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is skipped because the holder may no longer map to an item; otherwise
            // the podcast is taken from the displayed list, so the position matches what the user
            // sees.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onClick(view, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onLongClick(view, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
            // Returning false leaves the long press unconsumed, so the view goes on with its
            // normal touch handling.
            return false;
        }
    }

    /**
     * Grid cell holder with the same click wiring as the list row, but using the grid layout's
     * views and no duration field.
     */
    public class PodcastGridView extends PodcastViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View layout;
        TextView gridpodcasttitle;
        TextView gridpodcategory;
        CircleImageView gridpodcastimg;
        CheckBox gridpodcastfavorite;


        public PodcastGridView(View v) {
            super(v);
            layout = v;
            gridpodcasttitle = v.findViewById(R.id.item_grid_podcasttitle);
            gridpodcategory = v.findViewById(R.id.item_grid_podcast_category);
            gridpodcastimg = v.findViewById(R.id.item_grid_podcastimg);
            gridpodcastfavorite = v.findViewById(R.id.item_grid_podcast_favorite);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onClick(v, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onLongClick(view, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
            return false;
        }
    }
}
