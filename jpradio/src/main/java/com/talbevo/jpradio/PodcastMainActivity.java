/*
 * Shows one podcast feed, passed in through intent extras, as a list that can start streaming or
 * downloading each episode, and shows banner and interstitial ads. onCreate reads the extras and
 * preferences, asks PodcastViewModel to fetch the feed, and builds a new PodcastArticleAdapter
 * each time the article list changes. The inner PodcastItemSelect takes row clicks: streams go to
 * the radio service or the video player, and downloads go through Downloader with a listener made
 * by initDownloadListener. The preference keys podcasting_url, podcasting_stream_pos and
 * podcasting_title record what is playing. The adapter is refreshed after each change to them, and
 * a NOTIF_STOP local broadcast clears them.
 */
package com.talbevo.jpradio;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.talbevo.jpradio.classes.FileItem;
import com.talbevo.jpradio.utils.MimeTypesTools;
import com.talbevo.jpradio.utils.RadioUtils;
import com.prof.rssparser.Article;
import com.vistrav.ask.Ask;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.siaray.downloadmanagerplus.classes.Downloader;
import ir.siaray.downloadmanagerplus.enums.DownloadReason;
import ir.siaray.downloadmanagerplus.enums.DownloadStatus;
import ir.siaray.downloadmanagerplus.interfaces.DownloadListener;
import ir.siaray.downloadmanagerplus.utils.Log;
import ir.siaray.downloadmanagerplus.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PodcastMainActivity extends AppCompatActivity {
    private Context mContext;
    private RecyclerView mRecyclerView;
    private  String rss_url;
    private  String rss_title;
    private  String rss_img;
    private  String rss_category;
    private TextView podcasttitle;
    private TextView podcastcategory;
    private CircleImageView podcastimg;
    private Button podcast_mv_top;
    private Button podcast_mv_minus;
    private Button podcast_mv_plus;
    private Button podcast_mv_end;
    private PodcastArticleAdapter mAdapter;
    private PodcastViewModel viewModel;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout relativeLayout;
    private ProgressBar progressBar;
    /**
     * The index the four jump buttons step from. Those buttons, and the playing-position restore
     * in the list observer, keep it in step with the last programmatic scroll; manual scrolling
     * does not change it.
     */
    private int moveToCount = 0;
    private InterstitialAd interstitialAd;
    SharedPreferences mPrefs;
    /**
     * Set in onCreate by comparing the current date string with the stored noAdsDate. onResume and
     * the stop-stream path read it to decide whether to load or show ads.
     */
    private boolean adsAllowed = true;
    /**
     * Upper bound, out of a random draw from 0 to 100, for showing an interstitial after a stream
     * stops. It is replaced in onCreate by the randomplay preference, which also defaults to 40.
     */
    private int randomplay = 40;
    /**
     * Divisor for the same ad draw: only draws divisible by modx qualify. It is replaced by the
     * modx preference, default 2.
     */
    private int modx = 2;
    /**
     * Computed once when the class is loaded, from the external storage root path.
     */
    public static final String STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
    public static String DOWNLOAD_DIRECTORY = STORAGE_DIRECTORY + "/Podcasts";
    /**
     * Downloads show a system notification while running and keep it after completion.
     */
    private int notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    private String rsstitlemod;
    /**
     * Replaced by initDownloadListener before every download click, so only the latest listener is
     * handed to getDownloader.
     */
    private DownloadListener downloadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_activity_main);

        AdView mAdView;
        // The interstitial is only created here; onResume loads it when ads are allowed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_podcast_ad_unit_id));

        // Scoped to this activity, so the fetched list survives a configuration change and the
        // observers below receive it again.
        viewModel = ViewModelProviders.of(this).get(PodcastViewModel.class);

        // init progress bar
        progressBar = findViewById(R.id.progressBar);

        // Get the value from the activity which started it.
        Intent mIntent = getIntent();
        // Any of these four extras may be absent, in which case the field is null.
        rss_url = mIntent.getStringExtra("RSS_URL");
        rss_title = mIntent.getStringExtra("RSS_TITLE");
        rss_img = mIntent.getStringExtra("RSS_IMG");
        rss_category = mIntent.getStringExtra("RSS_CATEGORY");

        // Get the textViews
        podcasttitle = findViewById(R.id.podcast_summary_title);
        podcastcategory = findViewById(R.id.podcast_summary_subtitle);
        podcastimg = findViewById(R.id.podcast_summary_image);
        podcast_mv_top = findViewById(R.id.podcast_button_top);
        podcast_mv_minus = findViewById(R.id.podcast_button_minus);
        podcast_mv_plus = findViewById(R.id.podcast_button_plus);
        podcast_mv_end = findViewById(R.id.podcast_button_bottom);
        podcasttitle.setText(rss_title);
        podcastcategory.setText(rss_category);
        // Glide and the service calls below use the application context.
        mContext = getApplicationContext();
        setTitle("Podcast");

        // Any exception from the image request is printed and the screen continues without the
        // header image; a failed load shows ic_stub instead.
        try {
            Glide
                    .with(mContext) // replace with 'this' if it's in activity
                    .load(rss_img)
                    .error(R.drawable.ic_stub)
                    .into(podcastimg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells the RecyclerView that item changes do not change its own size, which saves layout
        // passes.
        mRecyclerView.setHasFixedSize(true);

        relativeLayout = findViewById(R.id.root_layout);


        // Read from the preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(PodcastMainActivity.this);
        // Used only if mPrefs is null. It then parses to 0, so any positive current date value
        // turns ads on.
        String noAdsExpiryDate = "0" ;
        // Get the current date
        String currentDate = RadioUtils.getCurrentDate();
        if (null != mPrefs) {
            // The stored default 19000000 keeps ads on until a no-ads date has been saved.
            noAdsExpiryDate = mPrefs.getString("noAdsDate","19000000");
            randomplay = mPrefs.getInt("randomplay",40);
            modx = mPrefs.getInt("modx", 2);
        }

        // Both strings are compared as integers, so they must be plain digits. For example, a
        // current value of 400 against a stored 500 turns ads off; 500 against 500 also turns them
        // off, and 501 turns them on.
        if (Integer.parseInt(currentDate) > Integer.parseInt(noAdsExpiryDate) ) {
            adsAllowed = true;
        } else {
            adsAllowed = false;
        }

        // Read once here into finals for the observer, so the restore below always uses the
        // values from creation time.
        final String podcastingtitle = mPrefs.getString("podcasting_title", "");
        final int podcastingpos = mPrefs.getInt("podcasting_stream_pos", 0);

        // Each new article list builds a fresh adapter with a fresh click listener, instead of
        // updating the old one, and hides the progress bar.
        viewModel.getArticleList().observe(this, new Observer<List<Article>>() {
            @Override
            public void onChanged(@Nullable List<Article> articles) {
                if(articles != null) {
                    mAdapter = new PodcastArticleAdapter(articles, rss_title, PodcastMainActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    mAdapter.setClickListener(new PodcastItemSelect());
                    progressBar.setVisibility(View.GONE);
                    /* choose the sync position if it is the same title */
                    if (ijkPlayerRadioService.STATE == 12) {
                        if (rss_title.equalsIgnoreCase(podcastingtitle)) {
                            mRecyclerView.scrollToPosition(podcastingpos);
                            moveToCount = podcastingpos;
                        }
                    }
                }
            }
        });

        // A failed fetch stops the progress bar and shows the viewModel's message.
        viewModel.getSnackbar().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String error) {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(relativeLayout, error, Snackbar.LENGTH_LONG).show();
            }
        });

        // With no connected network a non-cancellable dialog is shown, and OK closes the activity
        // without fetching anything.
        if(!isNetworkAvailable()){
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(PodcastMainActivity.this);
            mBuilder.setMessage(getResources().getString(R.string.alert_no_network))
                    .setTitle(getResources().getString(R.string.alert_title))
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
            AlertDialog alertDialog = mBuilder.create();
            alertDialog.show();
        } else {
            // The URL must be set before fetchFeed. The result comes back through the two
            // observers above.
            viewModel.setUrl(rss_url);
            viewModel.fetchFeed();
        }

        mAdView = findViewById(R.id.adViewPodcastActivity);
        // The banner is loaded here whether or not ads are allowed; onResume later hides it when
        // they are not.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mAdView.loadAd(adRequest);

        // register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "com.talbevo.jpradio.RadioActivity.NOTIF_STOP".
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter("com.talbevo.jpradio.RadioActivity.NOTIF_STOP"));

        /*  button move up/back to the top */
        podcast_mv_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each jump button does nothing until the first article list has arrived and
                // created the adapter.
                if(mAdapter == null) return;
                mRecyclerView.scrollToPosition(0);
                moveToCount = 0;
            }
        });

        /*  button move back  */
        podcast_mv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAdapter == null) return;
                // Steps back by 10 and clamps at 0. For example, 25 becomes 15, and 5 becomes -5,
                // which is reset to 0.
                moveToCount = moveToCount - 10;
                if (moveToCount > 0) {
                    mRecyclerView.scrollToPosition(moveToCount);
                } else {
                    moveToCount = 0;
                    mRecyclerView.scrollToPosition(moveToCount);
                }
            }
        });

        /*  button move forward  */
        podcast_mv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAdapter == null) return;
                // Steps forward by 10 and clamps at the last index. With 30 rows, 25 becomes 35,
                // which is not below 30, so it is set to 29.
                moveToCount = moveToCount + 10;
                if (moveToCount < mAdapter.getItemCount()) {
                    mRecyclerView.scrollToPosition(moveToCount);
                } else {
                    moveToCount = mAdapter.getItemCount() - 1;
                    mRecyclerView.scrollToPosition(moveToCount);
                }
            }
        });

        /*  button move to the end  */
        podcast_mv_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapter == null) return;
                // Jumps to the last row, at index item count minus one.
                moveToCount = mAdapter.getItemCount() - 1;
                mRecyclerView.scrollToPosition(moveToCount);
            }
        });

    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "com.talbevo.jpradio.RadioActivity.NOTIF_STOP" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Forwards every broadcast this receiver gets to handleMessage. It is registered in
        // onCreate for the NOTIF_STOP action only.
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMessage(context, intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A new interstitial request is made on each resume, so a fresh ad is ready for the
        // stop-stream path.
        if (adsAllowed) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            interstitialAd.loadAd(adRequest);
        }
        AdView mAdView;
        mAdView = findViewById(R.id.adViewPodcastActivity);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        // When ads are not allowed, the banner loaded in onCreate is hidden rather than reloaded.
        if (adsAllowed) {
            mAdView.loadAd(adRequest );
        } else {
            mAdView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Returns false when there is no active network, and otherwise whether it reports being
     * connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    /**
     * Handles the two buttons on each list row. Stream toggles playback and saves what is playing;
     * download toggles a download or opens a file that has already been downloaded.
     */
    private  class PodcastItemSelect implements PodcastItemClickListener {

        @Override
        public void onStreamClick(View view, Article item, int position) {
            Button btn = view.findViewById(R.id.podcastStreamButton);
            // The button's label decides the action. If it reads as the podcast_stream string
            // (ignoring case), playback starts; otherwise the click is treated as a stop.
            if(btn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.podcast_stream)) ) {
                String streamingUrl = null;
                String mediaType = null;

                // First guess: a MIME type worked out from the guid. An audio or video type makes
                // the guid the play URL.
                String mimeType = MimeTypesTools.getMimeType(mContext, item.getGuid());
                if (mimeType != null) {
                    if (mimeType.contains("audio")) {
                        streamingUrl = item.getGuid(); // Get guid as play url
                        mediaType = "audio";
                    } else if (mimeType.contains("video")) {
                        streamingUrl = item.getGuid(); // Get guid as play url
                        mediaType = "video";
                    }
                }

                // Use the enclosure type, or guess it from the enclosure url
                mimeType = item.getEnclosureMimeType(); // Get enclosure
                // If the enclosure type is missing or names neither audio nor video, the type is
                // guessed from the enclosure URL instead.
                if(mimeType == null || !mimeType.contains("audio") && !mimeType.contains("video")) {
                    mimeType = MimeTypesTools.getMimeType(mContext, item.getEnclosure());
                }
                // The enclosure takes precedence over the guid
                if (mimeType != null) {
                    // Any non-null enclosure type replaces the guid URL with the enclosure URL. If
                    // that type is neither audio nor video, mediaType keeps whatever the guid
                    // check set.
                    streamingUrl = item.getEnclosure();
                    if (mimeType.contains("audio")) {
                        mediaType = "audio";
                    } else if (mimeType.contains("video")) {
                        mediaType = "video";
                    }
                }

                // The URL is resolved once here, and the video branch resolves it again.
                if (streamingUrl != null) {
                    streamingUrl = RadioUtils.getUrlfromUrl(streamingUrl);
                }

                //  Double check and give the streaming url to play
                //  for any audio after filtering all possible cases
                if (mediaType != null && mediaType.equals("audio")) {
                    // Play the StreamingURL as audio
                    Intent iRadioIntent = new Intent();
                    // Audio goes to ijkPlayerRadioService as a started service with the
                    // StartService action. The notification text joins the feed title and the
                    // episode title with a colon.
                    iRadioIntent.setClass(mContext.getApplicationContext(), ijkPlayerRadioService.class);
                    iRadioIntent.setAction("StartService");
                    iRadioIntent.putExtra("ExtraURL", streamingUrl);
                    iRadioIntent.putExtra("ExtraURLisFinal", false);
                    iRadioIntent.putExtra("StreamingURL", streamingUrl );
                    iRadioIntent.putExtra("Bitrate", "12");
                    iRadioIntent.putExtra("ExtraNotification", rss_title + ": " + item.getTitle());
                    iRadioIntent.putExtra("IC_LOGO", "R.drawable.ic_logo");
                    iRadioIntent.putExtra("InoutSource", "Podcast");
                    mContext.startService(iRadioIntent);
                    //Saving value to Preference
                    mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor ed = mPrefs.edit();
                    ed.putString("podcasting_url", streamingUrl); // current playing url
                    ed.putInt("podcasting_stream_pos", position);
                    ed.putString("podcasting_title", rss_title);// current playing source
                    ed.commit();
                    mAdapter.notifyDataSetChanged();

                } else if (mediaType != null && mediaType.equals("video")) {
                    // Play the StreamingURL as video
                    // Pass on the service
                    Intent videoIntent = new Intent(mContext.getApplicationContext(), ijkPlayerPodcastVideoService.class);
                    // For URLs containing "http:" from a feed whose title contains the given
                    // marker, only the first "http:" is replaced by "https:" before the URL is
                    // resolved again.
                    if (streamingUrl.contains("http:") && rss_title.contains("RTHK.HK")) {
                        streamingUrl = streamingUrl.replaceFirst("http:", "https:");
                        streamingUrl = RadioUtils.getUrlfromUrl(streamingUrl);
                    } else {
                        streamingUrl = RadioUtils.getUrlfromUrl(streamingUrl);
                    }
                    videoIntent.putExtra("ExtraURL", streamingUrl);
                    videoIntent.putExtra("ExtraURLisFinal", false);
                    videoIntent.putExtra("StreamingURL", streamingUrl );
                    videoIntent.putExtra("Bitrate", "12");
                    videoIntent.putExtra("ExtraNotification", rss_title + ": " + item.getTitle());
                    // The video class is started as an activity for result with request code 11,
                    // not as a service.
                    startActivityForResult(videoIntent, 11);

                    //Saving value to Preference
                    mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor ed = mPrefs.edit();
                    ed.putString("podcasting_url", streamingUrl); // current playing url
                    ed.putInt("podcasting_stream_pos", position);
                    ed.putString("podcasting_title", rss_title);// current playing source
                    ed.commit();
                    mAdapter.notifyDataSetChanged();

                } else {
                    RadioUtils.toastshort(mContext, "Sorry, cannot play the streaming source, " +
                            "it seems the source is invalid.");
                }
            } else if (ijkPlayerRadioService.STATE != 2 ){
                /* reset the service first */
                ijkPlayerRadioService.stopService(getApplicationContext());

                //Saving value to Preference
                mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Stopping clears the URL and sets the position to -1 but keeps podcasting_title.
                // handleMessage clears the title too.
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("podcasting_url", "");
                ed.putInt("podcasting_stream_pos", -1);
                ed.apply();
                mAdapter.notifyDataSetChanged();

                // Display the interstitial ad after stop the stream
                Random rand = new Random();
                // The draw is 0 to 100 inclusive. With randomplay 40 and modx 2 it qualifies for
                // the even values 0 through 40, which is 21 of the 101 outcomes.
                int x = rand.nextInt(101);
                // An ad is shown only if one has already finished loading.
                if (x <= randomplay && (x % modx == 0)) {
                    if (adsAllowed) {
                        if (interstitialAd != null) {
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }
                        }
                        // A new request is made after each qualifying draw so the next stop has an
                        // ad ready.
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice("YOUR_TEST_DEVICE_ID")
                                .build();
                        interstitialAd.loadAd(adRequest);
                    }
                }
            }

        }

        @Override
        public void onDownloadClick(View view, Article item, int position) {

            // Builds the local file name and download token for the episode. The click then
            // cancels a download in progress, opens a finished file, or starts a new download.
            FileItem fileItem = new FileItem();
            String fileName = "";
            String tokenUrl = null;
            String mediaType = null;
            String pubDate = item.getPubDate();
            String formattedDate;

            // Turns a pubDate in the style of "EEE, d MMM yyyy HH:mm:ss Z" with English names into
            // a yyyyMMdd prefix. A parse failure or a null pubDate leaves the raw pubDate as the
            // prefix.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                Date date = dateFormat.parse(pubDate);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
                formattedDate = formatter.format(date);
            } catch (ParseException | NullPointerException e) {
                // a missing pubDate (null) is used as given, like one that doesn't parse
                e.printStackTrace();
                formattedDate = item.getPubDate();
            }

            // Use the enclosure type, or guess it from the enclosure url
            String mimeType = item.getEnclosureMimeType(); // Get enclosure
            // Only the enclosure is used for downloads; the guid is not. The resolved URL serves
            // as both the download URL and its token.
            if (mimeType == null || !mimeType.contains("audio") && !mimeType.contains("video")) {
                mimeType = MimeTypesTools.getMimeType(mContext, item.getEnclosure());
            }
            if (mimeType != null) {
                tokenUrl = item.getEnclosure();
                if (mimeType.contains("audio")) {
                    mediaType = "audio";
                } else if (mimeType.contains("video")) {
                    mediaType = "video";
                }
            }

            // Resolve the download url and its file name
            if(tokenUrl != null ) {
                // If no enclosure type could be found, tokenUrl stays null and fileName stays
                // empty.
                tokenUrl = RadioUtils.getUrlfromUrl(tokenUrl);
                fileName = RadioUtils.getFileNameFromURL(tokenUrl);
            }

            fileItem.setToken(tokenUrl);
            fileItem.setArticleTitle(item.getTitle());
            fileItem.setUri(tokenUrl);
            // Removes CR, LF, '-', '+', '.', '^', ':', ',' and spaces from the feed title. For
            // example, "My Show: News" becomes "MyShowNews".
            rsstitlemod = rss_title.replaceAll("(\\r|\\n|\\-|\\+|\\.|\\^|:|,| )","");
            // Must name the same file that getDownloader writes into the public Downloads folder
            // with this file name; otherwise the existence check below misses finished downloads.
            String filePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +
                    formattedDate + "_" +
                    rsstitlemod + "_" + fileName;

            fileItem.setFileName(formattedDate + "_" +
                    rsstitlemod + "_" + fileName);
            final Button btn = view.findViewById(R.id.podcastDownloadButton);


            // The listener is rebuilt for this row before the downloader is configured with it.
            initDownloadListener(position);
            Downloader d = getDownloader(fileItem, downloadListener);
            // A RUNNING, PAUSED or PENDING download for this token is cancelled, so a second click
            // on the row stops it.
            if ( d.getStatus(fileItem.getToken()) == DownloadStatus.RUNNING ||
                    d.getStatus(fileItem.getToken()) == DownloadStatus.PAUSED  ||
                    d.getStatus(fileItem.getToken()) == DownloadStatus.PENDING ) {
                d.cancel(fileItem.getToken());
                return;
            } else if ( d.getStatus(fileItem.getToken()) == DownloadStatus.SUCCESSFUL ||
                            RadioUtils.fileExists(filePath) ){
                // A finished download, or a file already at the expected path, is opened in a
                // viewer. The file is exposed through FileProvider with the authority packageName
                // + ".fileProvider", which must match the provider declared by the app.
                File file = new File(filePath);
                Uri path = FileProvider.getUriForFile(mContext,
                        mContext.getApplicationContext().getPackageName() + ".fileProvider",
                        file);
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if ("audio".equals(mediaType)) {
                    intent.setDataAndType(path, "audio/*");
                } else if ("video".equals(mediaType)) {
                    intent.setDataAndType(path, "video/*");
                } else {
                    intent.setDataAndType(path, mimeType);
                }
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
                // Switch off for radio service
                ijkPlayerRadioService.stopService(getApplicationContext());

                //Saving value to Preference
                mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Radio playback is stopped first, and then the opened file is saved as the
                // playing item, in the same way as a stream.
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("podcasting_url", tokenUrl);
                ed.putInt("podcasting_stream_pos", position);
                ed.putString("podcasting_title", rss_title);
                ed.commit();

            } else {
                // In every other status the download is started with the settings from
                // getDownloader.
                d.start();
                return;
            }
        }
    }


/* ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
/*
 helper functions
*/

    private Downloader getDownloader(FileItem item, DownloadListener listener) {
        // Configures a Downloader for one FileItem. It sends the file to the public Downloads
        // folder under the item's file name, allows Wi-Fi, mobile, roaming and metered networks,
        // and makes the download visible in the system Downloads UI and to the media scanner. The
        // description is the readable size of item.getFileSize(), which onDownloadClick never sets
        // on its FileItem.
        Downloader downloader = Downloader.getInstance(mContext)
                .setListener(listener)
                .setUrl(item.getUri())
                .setToken(item.getToken())
                .setKeptAllDownload(false)
                .setAllowedOverRoaming(true)
                .setVisibleInDownloadsUi(true)
                .setDescription(Utils.readableFileSize(item.getFileSize()))
                .setScanningByMediaScanner(true)
                .setNotificationVisibility(notificationVisibility)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setDestinationDir(Environment.DIRECTORY_DOWNLOADS, item.getFileName())
                .setNotificationTitle(item.getArticleTitle());

        downloader.setAllowedOverMetered(true);

        return downloader;
    }

    private void initDownloadListener(final int position) {

        // Each listener keeps its own last status and last percent, so log lines are written only
        // when the status changes or the percent rises. The position argument is captured but not
        // read by any callback.
        downloadListener = new DownloadListener() {
            // Starts as NONE and is moved forward by each callback.
            DownloadStatus lastStatus = DownloadStatus.NONE;
            long startTime = 0;
            int lastDownloadedBytes = 0;
            int lastPercent = 0;

            @Override
            public void onPending(int percent, int downloadedBytes, int fileSize) {
                if (lastStatus != DownloadStatus.PENDING) {
                    ir.siaray.downloadmanagerplus.utils.Log.i("onPending - lastStatus:" +
                            lastStatus);
                }
                lastStatus = DownloadStatus.PENDING;

            }

            @Override
            public void onPause(int percent, DownloadReason reason, int downloadedBytes, int fileSize) {
                if (lastStatus != DownloadStatus.PAUSED) {
                    Log.i("onPause - percent: " + percent + " lastStatus:" + lastStatus +
                            " reason:" + reason);
                }
                lastStatus = DownloadStatus.PAUSED;
            }

            @Override
            public void onCancel(int id, int fileSize) {
                Log.i("onCancel");
            }

            @Override
            public void onRunning(int percent, int downloadedBytes, int fileSize, float speed) {
                // Logs only when the percent increases, so repeated progress calls at the same
                // percent stay silent.
                if (percent > lastPercent) {
                    Log.i("onRunning percent: " + percent);
                    lastPercent = percent;
                }
                lastStatus = DownloadStatus.RUNNING;
            }

            @Override
            public void onFail(int id, DownloadReason reason, int fileSize , int downloadedByted) {

                // On failure, only a missing storage write permission on API 23 or later is acted
                // on; any other failure is ignored.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (  checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

                        // When the system says a rationale should be shown, the permission is
                        // requested again with the podcast_storage_permission text.
                        if ( shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

                            Ask.on(PodcastMainActivity.this)
                                    .forPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withRationales(getResources().
                                            getString(R.string.podcast_storage_permission))
                                    .go();
                        } else {

                            // The write_dialog_showed flag separates a first request from a later
                            // one made after the user has denied the request without a rationale.
                            boolean isWriteDialogShowed = false;
                            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // Read from the preferences
                            isWriteDialogShowed = mPrefs.getBoolean("write_dialog_showed",false);

                            // After an earlier request, a non-cancellable dialog offers to open
                            // the app settings so the permission can be granted by hand; Cancel
                            // does nothing.
                            if( isWriteDialogShowed) {
                                try {
                                    new MaterialDialog.Builder(PodcastMainActivity.this)
                                            .title("Note")
                                            .content(getResources().
                                                    getString(R.string.podcast_storage_permission_handle_never_ask_again))
                                            .positiveText(R.string.dialog_ok)
                                            .negativeText(R.string.dialog_cancel)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    RadioUtils.logmsg(mContext, "Case 5: User denied the permission and " +
                                                            "also clicked on the Never Show again check box.");

                                                    // Take the user to the settings screen to grant the permission manually
                                                    RadioUtils.goToSettings(mContext);

                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                                }
                                            })
                                            .show()
                                            .setCancelable(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {

                                // On the first request the flag is saved as true, so the next
                                // failure of this kind shows the settings dialog instead.
                                Ask.on(PodcastMainActivity.this)
                                        .forPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .withRationales(getResources().
                                                getString(R.string.podcast_storage_permission))
                                        .go();
                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putBoolean("write_dialog_showed", true);
                                ed.apply();
                            }
                        }

                    }
                }
            }

            @Override
            public void onComplete(int id) {
                lastStatus = DownloadStatus.SUCCESSFUL;
                // Only the completed status is recorded. The list refresh goes through
                // runOnUiThread so that the adapter is changed on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                        public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        };
    }



    /**
     * Clears all three saved playing keys when the player's notification sends NOTIF_STOP, then
     * refreshes the rows if the list has already loaded.
     */
    private void handleMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        // The action is compared directly, so this method expects a non-null action; the
        // registered filter only passes NOTIF_STOP.
        if (action.equals("com.talbevo.jpradio.RadioActivity.NOTIF_STOP")) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString("podcasting_url", "");
            ed.putInt("podcasting_stream_pos", -1);
            ed.putString("podcasting_title", "");
            ed.apply();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
