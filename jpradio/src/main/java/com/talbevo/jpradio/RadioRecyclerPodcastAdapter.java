/*
 * Supplies podcast rows to a RecyclerView in either a list or a grid layout, chosen from the
 * "isGridView" preference, and filters them by title or category text. The constructor copies the
 * given podcasts into two lists: values keeps the full set for filtering, and
 * filteredstationsArray is what the view shows, counts and hands to click callbacks. ModelFilter
 * builds a new shown list from values, and publishResults swaps it in and redraws. Each bound
 * row's favorite checkbox reads and writes PodcastFavoriteList by podcast title. Taps and long
 * presses go to the optional PodcastClickListener with the podcast and its position.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talbevo.jpradio.classes.Podcast;
import com.talbevo.jpradio.utils.RadioUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RadioRecyclerPodcastAdapter extends RecyclerView.Adapter<RadioRecyclerPodcastAdapter.PodcastViewHolder> implements Filterable {

    public static final String ID_DIVIDER = "#dfsddslssdf#";
    private static final String TAG = "RadioRecyclerPodcastAdapter";
    /**
     * Items currently displayed; publishResults replaces it whole, so positions passed to
     * listeners index into this list, not into values.
     */
    List<Podcast> filteredstationsArray;
    /**
     * Unfiltered source for every filter pass, filled once in the constructor; later changes to
     * the caller's list are not seen here.
     */
    private List<Podcast> values = new ArrayList<Podcast>();
    private PodcastClickListener clickListener;
    private Context mContext;
    private ModelFilter filter;
    private boolean isGrid = false;
    private SharedPreferences mPrefs;
    private Typeface typeLight;

    public RadioRecyclerPodcastAdapter (Context cont, List<Podcast> myDataset){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(cont);
        // Read only here, so a changed layout preference takes effect only when a new adapter is
        // built.
        isGrid = mPrefs.getBoolean("isGridView",false);
        values.addAll(myDataset);
        mContext = cont;
        filteredstationsArray = new ArrayList<Podcast>();
        filteredstationsArray.addAll(myDataset);
        // Loaded once and reused for every bound title, not created on each bind.
        typeLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/roboto_light.ttf");
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class PodcastViewHolder extends RecyclerView.ViewHolder {
        public PodcastViewHolder(View v) {
            super(v);
        }
    }

    public void add(int position, String item) {
        notifyItemInserted(position);
    }

    public void remove(int position) {
        notifyItemRemoved(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RadioRecyclerPodcastAdapter.PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RadioRecyclerPodcastAdapter.PodcastViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflate the layout according to the view type (1 = list, 0 = grid)
        if(viewType==1){
            View layoutView = inflater.inflate(R.layout.item_podcast, parent, false);
            vh = new PodcastListView(layoutView);
        } else {
            View layoutView = inflater.inflate(R.layout.item_podcast_grid, parent, false);
            // Any view type other than 1 gets the grid layout and holder.
            vh = new PodcastGridView(layoutView);
        }
        return vh;
    }

    public void setClickListener(PodcastClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RadioRecyclerPodcastAdapter.PodcastViewHolder holder, final int position) {
        // - get element from your dataset at this position
        final Podcast pod = filteredstationsArray.get(position);
        // The holder's type matches the class created in onCreateViewHolder for the same type,
        // which is what makes the casts below hold.
        if(holder.getItemViewType()==1){
            PodcastListView v = (PodcastListView) holder;
            // Exceptions thrown while starting the load are only printed; a load that fails inside
            // Glide shows the error drawable instead.
            try {
                Glide.with(mContext).load(pod.getImg()).error(R.drawable.ic_stub).into(v.podcastimg);
            }catch (Exception e){
                e.printStackTrace();
            }
            v.podcasttitle.setText(pod.getTitle());
            v.podcasttitle.setTypeface(typeLight);
            v.podcastcategory.setText(pod.getCategory());
            // Rows are recycled, so the old listener must be detached before setChecked; otherwise
            // restoring the state would fire the previous podcast's listener, changing its
            // favorite entry and possibly showing the toast.
            v.podcastfavorite.setOnCheckedChangeListener(null);
            v.podcastfavorite.setChecked(PodcastFavoriteList.isPodcastFavorite(pod.getTitle()));
            // Listener for this row's podcast; favorites are keyed by title, the same key used by
            // isPodcastFavorite above.
            v.podcastfavorite.setOnCheckedChangeListener(new OnFavoriteChangeListener(pod.getId(), pod.getTitle()));
        } else if(holder.getItemViewType()==0) {
            PodcastGridView v = (PodcastGridView) holder;
            try {
                Glide.with(mContext).load(pod.getImg()).error(R.drawable.ic_stub_grid).into(v.gridpodcastimg);
            }catch (Exception e){
                e.printStackTrace();
            }
            v.gridpodcasttitle.setText(pod.getTitle());
            v.gridpodcasttitle.setTypeface(typeLight);
            v.gridpodcategory.setText(pod.getCategory());
            v.gridpodcastfavorite.setOnCheckedChangeListener(null);
            v.gridpodcastfavorite.setChecked(PodcastFavoriteList.isPodcastFavorite(pod.getTitle()));
            v.gridpodcastfavorite.setOnCheckedChangeListener(new OnFavoriteChangeListener(pod.getId(), pod.getTitle()));
        }

    }

    @Override
    public int getItemCount() {
        return filteredstationsArray.size();
    }

    @Override
    public Filter getFilter() {
        if(filter==null) {
            filter = new ModelFilter();
        }
        return filter;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so one list never mixes list and grid rows.
        if(isGrid) return 0;
        else return 1;
    }

    // Filter Class
    private class ModelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lower-cased once so matching ignores case: for example "jazz" matches a title
            // "Smooth Jazz" or a category "JAZZ".
            String filterString = constraint == null ? "" : constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // A null or empty constraint takes the else branch, which returns values itself and so
            // shows every podcast.
            if ((constraint != null) && (constraint.toString().length() > 0)) {
                ArrayList<Podcast> filterList = new ArrayList<Podcast>();
                for (int i = 0; i < values.size(); i++) {
                    Podcast table = values.get(i);
                    // Substring test on title or category; the first match adds the podcast, so
                    // each podcast appears at most once and keeps its original order.
                    if (table.getTitle().toLowerCase().contains(filterString) || table.getCategory().toLowerCase().contains(filterString)) {
                        filterList.add(table);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                synchronized (this) {
                    results.count = values.size();
                    results.values = values;
                }
            }
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results on the main thread, so the swap and redraw happen where
            // RecyclerView reads the list; after an empty query this field refers to the same list
            // as values.
            filteredstationsArray = (ArrayList<Podcast>) results.values;
            notifyDataSetChanged();
        }
    }

    public int getImage(String imageName) {

        // Looks up a drawable by name in this app's package; getIdentifier returns 0 when no
        // resource has that name.
        int drawableResourceId = mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());

        return drawableResourceId;
    }

    /**
     * List-layout holder; looks up its child views once and routes taps and long presses on the
     * whole row to clickListener.
     */
    public class PodcastListView extends RadioRecyclerPodcastAdapter.PodcastViewHolder implements View.OnClickListener, View.OnLongClickListener {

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
            // getAdapterPosition is NO_POSITION while the item is being removed or the data awaits
            // layout; the guard keeps it from indexing the list with -1.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onClick(view,filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onLongClick(v, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
            // Returning false reports the long press as not consumed, so the view's normal click
            // handling can still follow.
            return false;
        }
    }

    /**
     * Grid counterpart of PodcastListView, with the same click routing and its own view ids.
     */
    public class PodcastGridView extends RadioRecyclerPodcastAdapter.PodcastViewHolder implements View.OnClickListener, View.OnLongClickListener {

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
        public void onClick(View view) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onClick(view,filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
            }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onLongClick(v, filteredstationsArray.get(getAdapterPosition()), getAdapterPosition());
            return false;
        }
    }

    /**
     * Created on each bind and tied to one podcast; adding a favorite shows a long toast with its
     * name, while removing one is silent.
     */
    private class OnFavoriteChangeListener implements CompoundButton.OnCheckedChangeListener {

        private String id;
        private String name;

        public OnFavoriteChangeListener(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                PodcastFavoriteList.add(name);
                RadioUtils.toastlong(mContext, name + " " + mContext.getString(R.string.add_to_fav));
            }else {
                PodcastFavoriteList.remove(name);
            }
        }
    }
}
