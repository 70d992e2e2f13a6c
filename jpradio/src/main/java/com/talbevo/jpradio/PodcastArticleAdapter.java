/*
 * Binds a list of RSS feed articles to podcast rows in a RecyclerView, one row per article. For
 * each row, onBindViewHolder works out the media kind from the enclosure's MIME type and formats
 * the duration and publish date. It checks whether a file for the episode already sits in the
 * public Downloads directory to label the download button. It also compares the stream URL and
 * position kept in default SharedPreferences with this row to choose between a stream label and a
 * stop label. Button taps go through the ViewHolder to the listener given to setClickListener,
 * with the tapped Article and its current position.
 */
package com.talbevo.jpradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.talbevo.jpradio.utils.MimeTypesTools;
import com.talbevo.jpradio.utils.RadioUtils;
import com.prof.rssparser.Article;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PodcastArticleAdapter extends RecyclerView.Adapter<PodcastArticleAdapter.ViewHolder> {

    private List<Article> articles;
    private Context mContext;
    private String rsstitle;
    private PodcastItemClickListener clickListener;
    private WebView articleView;
    /**
     * Read on every bind to find which row, if any, is the one currently streaming.
     */
    SharedPreferences mPrefs;
    /**
     * The list is kept by reference, not copied, so getArticleList returns the same list and
     * changes made through either show up on the next bind.
     */
    public PodcastArticleAdapter(List<Article> articles, String rsstitle, Context c){
        this.articles = articles;
        this.mContext = c;
        this.rsstitle = rsstitle;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public List<Article> getArticleList(){
        return this.articles;
    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView adds the view to the parent
     * itself.
     */
    public PodcastArticleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PodcastArticleAdapter.ViewHolder holder =
            new PodcastArticleAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_row, parent, false));
        return holder;
    }

    /**
     * May be called before or after rows are bound, since the click handlers read the listener
     * only when a tap happens; while it is null, taps do nothing.
     */
    public void setClickListener(PodcastItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }


    @Override
    public void onBindViewHolder(PodcastArticleAdapter.ViewHolder holder, int position) {
        final Article item = articles.get(position);
        holder.title.setText(item.getTitle());
        String MimeType = item.getEnclosureMimeType();
        // The feed's own MIME type is trusted only if it names audio or video. Otherwise (or when
        // the feed gives none) the type is guessed from the enclosure URL, and that guess may be
        // null.
        if(MimeType == null || (MimeType.contains("audio")==false)&&(MimeType.contains("video")==false))
        {
            MimeType = MimeTypesTools.getMimeType(mContext, item.getEnclosure());
        }
        String mediaType = null;
        String enclosure = null;
        // A recycled holder may come from a row that hid these, so each bind starts them shown.
        holder.podcastMediaType.setVisibility(View.VISIBLE);
        holder.podcastStreamButton.setEnabled(true);
        holder.podcastStreamButton.setVisibility(View.VISIBLE);
        // With no MIME type at all, enclosure stays null, so no file name is derived and the row
        // can never match the streaming row. A type that is neither audio nor video still keeps
        // the enclosure but hides the icon and stream button and appends the type to the title, so
        // "application/pdf" turns "Episode 3" into "Episode 3 application/pdf".
        if(MimeType != null)
        {
            enclosure = item.getEnclosure();
            if(MimeType.contains("audio"))
            {
                mediaType = "audio";
                holder.podcastMediaType.setImageDrawable(mContext.getDrawable(R.drawable.ic_audio));
            }
            else if(MimeType.contains("video"))
            {
                mediaType = "video";
                holder.podcastMediaType.setImageDrawable(mContext.getDrawable(R.drawable.ic_video));
            }
            else {
                holder.podcastMediaType.setVisibility(View.INVISIBLE);
                holder.podcastStreamButton.setEnabled(false);
                holder.podcastStreamButton.setVisibility(View.INVISIBLE);
                holder.title.setText(item.getTitle() + " " + MimeType);
            }
        }
        // Stays empty when the row has no usable enclosure, so the file check below then looks for
        // a name ending in "_".
        String fileName = "";
        if (enclosure != null) {
            enclosure = RadioUtils.getUrlfromUrl(enclosure);
            fileName = RadioUtils.getFileNameFromURL(enclosure);
        }

        String duration = item.getDuration();
        if(duration != null) {
            // A digits-only duration counts as seconds and becomes minutes:seconds with the
            // seconds zero-padded, so "125" shows as "2:05". Other forms such as "02:05" pass
            // through unchanged.
            if (!duration.isEmpty() && TextUtils.isDigitsOnly(duration)) {
                int durationSeconds = Integer.parseInt(duration);
                int durationMinutes = durationSeconds / 60;
                durationSeconds = durationSeconds % 60;
                duration = Integer.toString(durationMinutes) + ":" + (durationSeconds < 10 ? "0" : "") + Integer.toString(durationSeconds);
            }
        }
        String dateString, filedateString;
        // pubDate is expected in RFC 822 format
        try {
            String dateInput = item.getPubDate();
            // Parsing uses Locale.ENGLISH so English day and month names in pubDate parse on any
            // device. The two output formats use the device locale, and only the yyyyMMdd one is
            // used to build the expected file name.
            Date inputDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(dateInput);
            SimpleDateFormat dateStringFormatted = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat filedateStringFormatted = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            dateString = dateStringFormatted.format(inputDate);
            filedateString = filedateStringFormatted.format(inputDate);
        } catch (ParseException | NullPointerException e) {
            // A pubDate that doesn't parse, or none at all (null), is shown as given.
            e.printStackTrace();
            dateString = item.getPubDate();
            filedateString = item.getPubDate();
        }
        String cleanRSSTitle = rsstitle.replaceAll("(\\r|\\n|\\-|\\+|\\.|\\^|:|,| )","");
        if (RadioUtils.fileExists(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + filedateString + "_" + cleanRSSTitle + "_" + fileName)) {
            holder.podcastDownloadButton.setText(mContext.getResources().getString(R.string.podcast_open));
            holder.podcastDownloadButton.setTextSize(10);
        } else {
            holder.podcastDownloadButton.setText(mContext.getResources().getString(R.string.podcast_download));
            holder.podcastDownloadButton.setTextSize(10);
        }
        // These defaults mean no row matches when nothing is stored: the URL is empty and the
        // position is -1.
        String streamURL = ""; int streampos=-1;
        if(mPrefs != null)
        {
            streamURL = mPrefs.getString("podcasting_url", "");
            streampos = mPrefs.getInt( "podcasting_stream_pos", -1);
        }
        //If we are playing this audio then we offer stop
        //otherwise we stream
        boolean playingLocal = false;
        // Both the stored URL (compared ignoring case) and the stored adapter position must match.
        // equalsIgnoreCase returns false for a null enclosure, so rows without audio or video
        // never count as playing.
        if(streamURL.equalsIgnoreCase(enclosure) && streampos == position)
        {
            playingLocal = true;
        }
        if(playingLocal == false) {
            holder.podcastStreamButton.setText(mContext.getResources().getString(R.string.podcast_stream));
            holder.podcastStreamButton.setTextSize(10);
            holder.podcastStreamButton.setBackground(mContext.getResources().getDrawable(R.drawable.buttonpressed));
        }else
        {
            // Only audio rows switch to the stop label; a matching video row keeps whatever label
            // the holder already shows.
            if(mediaType != null && mediaType.equals("audio")) {
                holder.podcastStreamButton.setText(mContext.getResources().getString(R.string.podcast_stop));
                holder.podcastStreamButton.setTextSize(10);
                holder.podcastStreamButton.setBackground(mContext.getResources().getDrawable(R.drawable.transparent_bg_bordered_green_button));
            }
        }

        // The duration line is added under the date only when there is a non-empty duration.
        if(duration != null && (duration.isEmpty() == false)) {
            holder.pubDate.setText(dateString + "\n" + mContext.getResources().getString(R.string.podcast_duration) + ": " + duration);
        }
        else
        {
            holder.pubDate.setText(dateString);
        }
        // Joins the categories with ", " and no trailing separator, so ["news", "tech"] shows
        // "news, tech", and an empty list leaves the text empty.
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < item.getCategories().size(); i++) {
            if (i == item.getCategories().size() - 1) {
                content.append(item.getCategories().get(i));
            } else {
                content.append(item.getCategories().get(i)).append(", ");
            }
        }
        holder.category.setText(content.toString());
    }


    @Override
    public int getItemCount() {
        // A null list is shown as zero rows rather than failing.
        return articles == null? 0 : articles.size();
    }


    /**
     * Declared as an inner, non-static class so its click handlers can reach the adapter's
     * clickListener and articles.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView pubDate;
        ImageView podcastMediaType;
        TextView category;
        Button podcastDownloadButton;
        Button podcastStreamButton;
        RoundCornerProgressBar podcastDownloadProgress;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            pubDate = itemView.findViewById(R.id.pubDate);
            podcastMediaType = itemView.findViewById(R.id.imagePodcastType);
            category = itemView.findViewById(R.id.categories);
            podcastDownloadButton = itemView.findViewById(R.id.podcastDownloadButton);
            //Set the listener
            podcastDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    {
                        // The position is read at click time, so the Article passed matches the
                        // row's current place in the list; a row being updated has none.
                        clickListener.onDownloadClick(v, articles.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });
            podcastStreamButton= itemView.findViewById(R.id.podcastStreamButton);
            //Set the listener
            podcastStreamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with the download button, the position is read at the moment of the tap,
                    // and taps on a row with no position are ignored.
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    {
                        clickListener.onStreamClick(v, articles.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });
        }
    }
}
