/*
 * Binds a list of RSS feed articles to podcast rows in a RecyclerView. For each row,
 * onBindViewHolder works out whether the enclosure is audio or video and formats the duration and
 * publication date. It then checks the Downloads folder for a saved copy to label the download
 * button, and reads the shared preferences to mark the row that is being streamed. The ViewHolder
 * wires the download and stream buttons once, and each click passes the current article and
 * position to the listener given by setClickListener.
 */
package com.talbevo.indiaradio;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.talbevo.indiaradio.utils.MimeTypesTools;
import com.talbevo.indiaradio.utils.RadioUtils;
import com.prof.rssparser.Article;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PodcastArticleAdapter extends RecyclerView.Adapter<PodcastArticleAdapter.ViewHolder> {

    private WebView articleView;

    private Context mContext;

    /**
     * Held by reference, so getArticleList returns this same list, and the adapter's positions
     * index straight into it.
     */
    private List<Article> articles;

    private PodcastItemClickListener clickListener;

    /**
     * Feed title; onBindViewHolder strips it of punctuation and spaces to form the middle part of
     * a saved episode's file name.
     */
    private String rsstitle;

    /**
     * Default shared preferences, read on every bind for the URL and row position currently being
     * streamed.
     */
    SharedPreferences mPrefs;

    public List<Article> getArticleList() {
        return articles;
    }

    /**
     * The preferences are taken from the given context here, so the context must not be null when
     * the adapter is built.
     */
    public PodcastArticleAdapter(List<Article> articles, String rsstitle, Context context) {
        this.articles = articles;
        this.mContext = context;
        this.rsstitle = rsstitle;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @NonNull
    @Override
    public PodcastArticleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false applies the row's layout params but leaves
        // attaching the view to the RecyclerView.
        View view = inflater.inflate(R.layout.podcast_row, parent, false);
        return new ViewHolder(view);
    }

    // setter method for the clickListener
    public void setClickListener(PodcastItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull PodcastArticleAdapter.ViewHolder holder, int position) {

        // position indexes the list directly, so the list must hold more than position items when
        // the row is bound.
        Article article = articles.get(position);
        holder.title.setText(article.getTitle());

        String strPubDate;

        String enclosureURL;

        String mimeFileType;

        String mimeFormat;

        mimeFormat = null;

        enclosureURL = null;

        mimeFileType = article.getEnclosureMimeType();

        // The feed's type is used only if it names audio or video. Otherwise (or when the feed
        // gives none) the type is guessed from the enclosure URL.
        if (mimeFileType == null || !mimeFileType.contains("audio") && !mimeFileType.contains("video")) {
            mimeFileType = MimeTypesTools.getMimeType(mContext, article.getEnclosure());
        }

        // A recycled holder may come from a row that hid these, so each bind starts them shown.
        holder.podcastMediaType.setVisibility(View.VISIBLE);
        holder.podcastStreamButton.setEnabled(true);
        holder.podcastStreamButton.setVisibility(View.VISIBLE);

        // A null type means neither the feed nor the URL gave one; enclosureURL then stays null,
        // so no local file name is derived and the download check uses an empty name.
        if (mimeFileType != null) {

            enclosureURL = article.getEnclosure();

            if (mimeFileType.contains("audio")) {

                holder.podcastMediaType.setImageDrawable(mContext.getDrawable(R.drawable.ic_audio));

                mimeFormat = "audio";

            } else

            if (mimeFileType.contains("video")) {

                holder.podcastMediaType.setImageDrawable(mContext.getDrawable(R.drawable.ic_video));

                mimeFormat = "video";

            } else {

                // Neither audio nor video: the type icon and stream button are hidden and
                // disabled, the type is appended to the title, and mimeFormat stays null.
                holder.podcastMediaType.setVisibility(View.INVISIBLE);
                holder.podcastStreamButton.setEnabled(false);
                holder.podcastStreamButton.setVisibility(View.INVISIBLE);

                holder.title.setText(article.getTitle() + " " + mimeFileType);

            }

        }

        String local_filename = "";

        if (enclosureURL != null) {
            // The URL is passed through RadioUtils before the file name is taken from it, and this
            // adjusted URL is also what is compared with the streamed URL below.
            enclosureURL = RadioUtils.getUrlfromUrl(enclosureURL);
            local_filename = RadioUtils.getFileNameFromURL(enclosureURL);
        }

        String strDuration = article.getDuration();

        if ((strDuration != null) && !strDuration.isEmpty()) {

            // A duration of digits only is taken as seconds and shown as m:ss. For example, "125"
            // gives 125 % 60 = 5 and 125 / 60 = 2, so "2:05". Minutes are not folded into hours,
            // so 3725 gives "62:05". Other forms such as "01:02:05" are shown as given.
            if (TextUtils.isDigitsOnly(strDuration)) {

                int intDuration;
                intDuration = Integer.parseInt(strDuration);

                int intSeconds = intDuration % 60;
                int intMinutes = intDuration / 60;

                strDuration = Integer.toString(intMinutes) + ":" + (intSeconds < 10 ? "0" : "") + Integer.toString(intSeconds);

            }

        }

        String strPubDateFilename = "";

        try {
            String strDatePubDate = article.getPubDate();

            // The feed date is parsed with an RFC 822 style pattern in English, so day and month
            // names match whatever the device locale. It is then written twice: as dd/MM/yyyy for
            // display and as yyyyMMdd for the file name.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            Date convertedDate = formatter.parse(strDatePubDate);

            final String DATE_FORMAT = "dd/MM/yyyy";
            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

            strPubDate = sdf.format(convertedDate);

            final String DATE_FORMAT_FILENAME = "yyyyMMdd";
            final SimpleDateFormat sdf_filename = new SimpleDateFormat(DATE_FORMAT_FILENAME, Locale.getDefault());

            strPubDateFilename = sdf_filename.format(convertedDate);

        } catch (ParseException | NullPointerException e) {
            // A pubDate that doesn't parse, or none at all (null), is shown as given.
            e.printStackTrace();
            strPubDate = article.getPubDate();

            strPubDateFilename = article.getPubDate();
        }

        String strNewRsstitle;

        // Removes CR, LF, '-', '+', '.', '^', ':', ',' and spaces, so "My Show: Part-2" becomes
        // "MyShowPart2".
        strNewRsstitle = rsstitle.replaceAll("(\\r|\\n|\\-|\\+|\\.|\\^|:|,| )","");

        if (RadioUtils.fileExists(Environment.getExternalStorageDirectory()
                + "/" + Environment.DIRECTORY_DOWNLOADS + "/"
                + strPubDateFilename + "_" + strNewRsstitle + "_" + local_filename)) {
            holder.podcastDownloadButton.setText(mContext.getResources().getString(R.string.podcast_open));
            holder.podcastDownloadButton.setTextSize(10);
        } else {
            holder.podcastDownloadButton.setText(mContext.getResources().getString(R.string.podcast_download));
            holder.podcastDownloadButton.setTextSize(10);
        }

        String podcastUrl = "";
        int podcast_stream_pos = -1;

        // Without preferences the defaults stay, and a position of -1 never equals a bound row's
        // position.
        if (mPrefs != null) {
            podcastUrl = mPrefs.getString("podcasting_url", "");
            podcast_stream_pos = mPrefs.getInt("podcasting_stream_pos",-1);
        }

        // The row counts as streaming only when the stored URL equals its enclosure, ignoring
        // case, and the stored position equals this row's; the stop label and green border are
        // applied only for audio.
        if ((podcastUrl.equalsIgnoreCase(enclosureURL)) && (podcast_stream_pos == position)) {

            if (mimeFormat != null && mimeFormat.equals("audio")) {

                holder.podcastStreamButton.setText(mContext.getResources().getString(R.string.podcast_stop));
                holder.podcastStreamButton.setTextSize(10);
                holder.podcastStreamButton.setBackground(mContext.getResources().getDrawable(R.drawable.transparent_bg_bordered_green_button));

            }
        }
        else {
            holder.podcastStreamButton.setText(mContext.getResources().getString(R.string.podcast_stream));
            holder.podcastStreamButton.setTextSize(10);
            holder.podcastStreamButton.setBackground(mContext.getResources().getDrawable(R.drawable.buttonpressed));
        }

        // The duration line is added under the date only when the feed gave a duration.
        if ((strDuration != null) && !strDuration.isEmpty()) {
            holder.pubDate.setText(strPubDate + "\n" + mContext.getResources().getString(R.string.podcast_duration) + ": " + strDuration);
        } else {
            holder.pubDate.setText(strPubDate);
        }

        // join the categories with ", "
        StringBuilder sb = new StringBuilder();

        // The separator goes after every category but the last, so categories a and b give "a, b";
        // an empty list leaves the text empty.
        for (int n = 0; n < article.getCategories().size(); n++) {
            if (n == article.getCategories().size() - 1) {
                sb.append(article.getCategories().get(n));
            }
            else
            {
                sb.append(article.getCategories().get(n));
                sb.append(", ");
            }
        }

        holder.category.setText(sb.toString());
    }


    // getItemCount method returns the number of items in the list of articles
    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return articles == null ? 0 : articles.size();
    }

    /**
     * Looks up the row's views once per holder. The button listeners are set here instead of on
     * each bind, and they read getAdapterPosition at click time, so a recycled holder reports its
     * current row and article.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        RoundCornerProgressBar podcastDownloadProgress;

        // bind the text views
        TextView title;
        TextView pubDate;

        ImageView podcastMediaType;

        TextView category;

        Button podcastDownloadButton;
        Button podcastStreamButton;

        public ViewHolder(View view) {

            super(view);

            title = view.findViewById(R.id.title);
            pubDate = view.findViewById(R.id.pubDate);
            podcastMediaType = view.findViewById(R.id.imagePodcastType);

            category = view.findViewById(R.id.categories);

            podcastDownloadButton = view.findViewById(R.id.podcastDownloadButton);

            podcastDownloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Clicks are ignored until setClickListener has been called, and while the
                    // row has no adapter position (the list is being updated).
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onDownloadClick(view, articles.get(getAdapterPosition()), getAdapterPosition());
                    }

                }
            });

            podcastStreamButton = view.findViewById(R.id.podcastStreamButton);

            podcastStreamButton.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {

                                                           if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                                               // Mirrors the download button: it passes the same
                                                               // guard and sends the current article and position
                                                               // to onStreamClick.
                                                               clickListener.onStreamClick(view, articles.get(getAdapterPosition()), getAdapterPosition());
                                                           }

                                                       }
                                                   }
            );

        }

    }

}
