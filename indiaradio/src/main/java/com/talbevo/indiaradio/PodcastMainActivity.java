/*
 * Shows the episodes of one podcast RSS feed and lets the user stream, download or open each one.
 * The feed URL, title, image and category arrive as intent extras. onCreate observes the view
 * model's article list and message LiveData and starts a fetch only when a network is connected.
 * Row clicks go to PodcastItemSelect, which starts the audio service or the video screen, or
 * drives a Downloader. The episode now playing is kept in the default SharedPreferences under the
 * podcasting_* keys, which onCreate reads to restore the scroll position and the NOTIF_STOP
 * receiver clears.
 */
package com.talbevo.indiaradio;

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
import com.talbevo.indiaradio.classes.FileItem;
import com.talbevo.indiaradio.utils.MimeTypesTools;
import com.talbevo.indiaradio.utils.RadioUtils;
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

/**
 * Shows the articles of a podcast RSS feed, lets the user stream or download them.
 *
 * The podcast's title, category and image are displayed at the top of this activity,
 * and articles are displayed in the scrollable list.
 */
public class PodcastMainActivity extends AppCompatActivity {

    // Our view model. Handles config changes and keeps our data.
    private PodcastViewModel viewModel;
    // The adapter bridging between our list UI view and the data set.
    private PodcastArticleAdapter mAdapter;
    /* Display layout */
    private RecyclerView mRecyclerView;
    /* View moving buttons */
    private Button podcast_mv_top,podcast_mv_minus,podcast_mv_plus,podcast_mv_end;
    // Moving count
    private int moveToCount = 0;
    // Our swipe to refresh layout.
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Our progress bar.
    private ProgressBar progressBar;
    // Displays our summary (title, category)
    private TextView podcasttitle;
    private TextView podcastcategory;
    // Displays our podcast image
    private CircleImageView podcastimg;
    // Our RSS attributes
    private String rss_url;
    private String rss_title;
    private String rss_img;
    private String rss_category;
    /**
     * Root layout used as the anchor for snackbars posted from the view model's message LiveData.
     */
    private RelativeLayout relativeLayout;
    /**
     * Feed title with line breaks, dashes, plus signs, dots, carets, colons, commas and spaces
     * removed, so it can sit inside a download file name.
     */
    private String rsstitlemod;
    /**
     * Default shared preferences; several handlers below fetch it again before writing the
     * podcasting_* keys.
     */
    SharedPreferences mPrefs;
    
    // Download relative
    private Context mContext;
    /**
     * Passed to every Downloader built by getDownloader, so the system notification stays visible
     * until the download completes.
     */
    private int notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    /**
     * Replaced on each download click by initDownloadListener, which must run before getDownloader
     * reads this field.
     */
    private DownloadListener downloadListener;
    
    /**
     * Evaluated once, when the class is loaded, from the external storage root.
     */
    public static final String STORAGE_DIRECTORY =
            Environment.getExternalStorageDirectory().getPath();
    public static String DOWNLOAD_DIRECTORY =
            STORAGE_DIRECTORY + "/Podcasts";
    // The InterstitialAd ad
    private InterstitialAd interstitialAd;
    /**
     * Set in onCreate from the stored noAdsDate; gates both the banner and the interstitial.
     */
    private boolean adsAllowed = true;
    /**
     * Upper bound on a random draw from 0 to 100 for showing an interstitial on stop; overwritten
     * from the randomplay preference.
     */
    private int randomplay = 40;
    /**
     * The random draw must also be a multiple of this value. With 40 and 2, the draws 0, 2, ...,
     * 40 qualify, which is 21 of 101 values, about a 21% chance.
     */
    private int modx = 2;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the views are inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_activity_main);
        // InterstitialAd
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_podcast_ad_unit_id));
        // ViewModelProviders returns the same PodcastViewModel after a configuration change, so
        // the fetched list survives rotation without a new fetch result being lost.
        viewModel = ViewModelProviders.of(this).get(PodcastViewModel.class);
        progressBar = findViewById(R.id.progressBar);
        // Retrieve our intent with the rss feed data.
        Intent intent = getIntent();
        // The extras are read once; rss_title is later used to match the playing podcast, build
        // notification text and build download file names.
        rss_url = intent.getStringExtra("RSS_URL");
        rss_title = intent.getStringExtra("RSS_TITLE");
        rss_img = intent.getStringExtra("RSS_IMG");
        rss_category = intent.getStringExtra("RSS_CATEGORY");
        // Retrieve our UI elements.
        podcasttitle = findViewById(R.id.podcast_summary_title);
        podcastcategory = findViewById(R.id.podcast_summary_subtitle);
        podcastimg = findViewById(R.id.podcast_summary_image);
        podcast_mv_top = findViewById(R.id.podcast_button_top);
        podcast_mv_minus = findViewById(R.id.podcast_button_minus);
        podcast_mv_plus= findViewById(R.id.podcast_button_plus);
        podcast_mv_end = findViewById(R.id.podcast_button_bottom);
        podcasttitle.setText(rss_title);
        podcastcategory.setText(rss_category);
        // The application context is used for Glide, downloads, preferences and service starts, so
        // none of them hold a reference to this activity.
        mContext = getApplicationContext();
        setTitle("Podcast");
        // Display our podcast image.
        try {
            // Use Glide to load our image URL into a circular image.
            Glide.with(mContext)
                    .load(rss_img)
                    .error(R.drawable.ic_stub)
                    .into(podcastimg);
        } catch (Exception e) {
            // A thrown exception is only logged; a failed load inside Glide shows the ic_stub
            // drawable instead.
            e.printStackTrace();
        }
        // Setup our RecyclerView and layout.
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row changes do not resize the RecyclerView, which lets it skip a full layout on each
        // adapter update.
        mRecyclerView.setHasFixedSize(true);
        relativeLayout = findViewById(R.id.root_layout);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Disable Ads
        String strDate = "0";
        // Both values are parsed as integers and compared. The "0" start value is replaced
        // whenever preferences exist, and the default "19000000" is smaller than the current
        // value, so ads are on when no noAdsDate was ever stored.
        String strDateNow = RadioUtils.getCurrentDate();
        if (mPrefs != null) {
            strDate = mPrefs.getString("noAdsDate", "19000000");
            randomplay = mPrefs.getInt("randomplay", 40);
            modx = mPrefs.getInt("modx", 2);
        }
        // Ads are off while the current value is less than or equal to the stored noAdsDate, and
        // on again once it passes.
        if (Integer.parseInt(strDateNow) > Integer.parseInt(strDate)) {
            adsAllowed = true;
        } else {
            adsAllowed = false;
        }
        // Read once at creation; the list observer uses them to jump to the episode that was
        // playing from this feed.
        final String podcastingtitle = mPrefs.getString("podcasting_title", "");
        final int podcastingpos = mPrefs.getInt("podcasting_stream_pos", 0);  // Default is 0
        // Get our LiveData object directly from the ViewModel. Here, we set up an
        // observer to listen to changes on our articleList LiveData (stored in the ViewModel).
        // This allows our UI to react appropriately to changes in our data.
        viewModel.getArticleList().observe(this, new Observer<List<Article>>() {
            // Each new list builds a fresh adapter. The click listener is attached after the
            // adapter is set, and the progress bar is hidden because data has arrived.
            public void onChanged(List<Article> articles) {
                // When the data changes, we update our adapter and RecyclerView.
                if (articles != null) {
                    mAdapter = new PodcastArticleAdapter(articles, rss_title, PodcastMainActivity.this);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    mAdapter.setClickListener(new PodcastItemSelect());
                    progressBar.setVisibility(View.GONE);
                    // Scroll to the item being played from this podcast
                    if (ijkPlayerRadioService.STATE == 12 && rss_title.equalsIgnoreCase(podcastingtitle)) {
                        mRecyclerView.scrollToPosition(podcastingpos);
                        moveToCount = podcastingpos;
                    }
                }
            }
        });

        // A failed fetch stops the progress bar and shows the viewModel's message.
        viewModel.getSnackbar().observe(this, new Observer<String>() {
            // Any message from the view model ends the loading state, because it stops the
            // progress bar before the snackbar shows.
            public void onChanged(String s) {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(relativeLayout, s, Snackbar.LENGTH_LONG).show();
            }
        });

        // First check the network status
        if (!isNetworkAvailable()) {
            // With no connection, a dialog that cannot be cancelled appears and OK finishes the
            // activity, so no fetch is ever started.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.alert_no_network))
                    .setTitle(getResources().getString(R.string.alert_title))
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else { // Have the network, then fetch
            // The URL is set before fetchFeed, since the fetch runs against the view model's
            // stored URL.
            viewModel.setUrl(rss_url);
            viewModel.fetchFeed();
        }
        // Load ad into Banner Ad
        AdView adViewT = findViewById(R.id.adViewPodcastActivity);
        // The banner is requested here whatever adsAllowed is; onResume hides the view when ads
        // are off.
        AdRequest adRequestT = new AdRequest.Builder()
                            .addTestDevice("60B65278014EE8CB421A622106A329E7")
                            .build();
        adViewT.loadAd(adRequestT);
        // LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.talbevo.indiaradio.RadioActivity.NOTIF_STOP"));
        
        // Each of the four scroll buttons does nothing until the first list has created an
        // adapter.
        podcast_mv_top.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mAdapter != null) {
                    mRecyclerView.scrollToPosition(0);
                    moveToCount = 0;
                }
            }
        });
        // Steps back 10 rows and clamps at the top. From 15 the position goes to 5; from 5 it goes
        // to -5, which is reset to 0.
        podcast_mv_minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mAdapter != null) {
                    moveToCount += -10;
                    if (moveToCount > 0) {
                        mRecyclerView.scrollToPosition(moveToCount);
                    } else {
                        moveToCount = 0;
                        mRecyclerView.scrollToPosition(moveToCount);
                    }
                }
            }
        });
        // Steps forward 10 rows and clamps to the last index. With 45 items and moveToCount at 40,
        // the position becomes 50, which is not below 45, so it is set to 44.
        podcast_mv_plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mAdapter != null) {
                    moveToCount += 10;
                    if (moveToCount < mAdapter.getItemCount()) {
                        mRecyclerView.scrollToPosition(moveToCount);
                    } else {
                        moveToCount = mAdapter.getItemCount() - 1;
                        mRecyclerView.scrollToPosition(moveToCount);
                    }
                }
            }
        });
        // Jumps to the last index, getItemCount() minus 1, and keeps moveToCount there for later
        // steps.
        podcast_mv_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mAdapter != null) {
                    moveToCount = mAdapter.getItemCount() - 1;
                    mRecyclerView.scrollToPosition(moveToCount);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // A new interstitial is requested on every resume while ads are allowed, so one may be
        // loaded by the time the user stops a stream.
        super.onResume();
        if (adsAllowed) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("60B65278014EE8CB421A622106A329E7")
                    .build();
            interstitialAd.loadAd(adRequest);
        }
        // When ads are off the banner is hidden rather than loaded, which also hides the one
        // requested in onCreate.
        AdView mAdView = findViewById(R.id.adViewPodcastActivity);
        AdRequest adRequest1 = new AdRequest.Builder()
                            .addTestDevice("60B65278014EE8CB421A622106A329E7")
                            .build();
        // Start loading the ad in the background.
        if (adsAllowed) {
            mAdView.loadAd(adRequest1);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate and stops NOTIF_STOP broadcasts from reaching
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * The result is true only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Here is the code to download files
    private Downloader getDownloader(FileItem downloadItem, DownloadListener downloadListener) {
        // Builds a Downloader from the FileItem. The token is the enclosure URL and keys every
        // status query and cancel in onDownloadClick. The file lands in the public Downloads
        // directory under the item's file name, and mobile and Wi-Fi networks, roaming and metered
        // networks are all allowed.
        Downloader downloader = Downloader.getInstance(mContext)
                .setListener(downloadListener)
                .setUrl(downloadItem.getUri())
                .setToken(downloadItem.getToken())
                .setKeptAllDownload(false)
                .setAllowedOverRoaming(true)
                .setVisibleInDownloadsUi(true)
                .setDescription(Utils.readableFileSize(downloadItem.getFileSize()))
                .setScanningByMediaScanner(true)
                .setNotificationVisibility(notificationVisibility)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setDestinationDir(Environment.DIRECTORY_DOWNLOADS, downloadItem.getFileName())
                .setNotificationTitle(downloadItem.getArticleTitle());
        downloader.setAllowedOverMetered(true);
        return downloader;
    }
    // Make sure you instantiate onOngoingDownload before starting download
    // make sure you check for null if you start listening to your downloads inside onResume
    private void initDownloadListener(final int pos) {
        // Each download click gets its own listener. lastStatus and lastPercent let the callbacks
        // log a state only when it changes and progress only when it rises.
        downloadListener = new DownloadListener() {
            private DownloadStatus lastStatus = DownloadStatus.NONE;
            private long startTime = 0L;
            private int lastDownloadedBytes = 0;
            private int lastPercent = 0;

            @Override
            public void onComplete(int token) {
                // The callback may arrive off the main thread, so the list refresh is posted to
                // the UI thread, letting the row show the finished download.
                lastStatus = DownloadStatus.SUCCESSFUL;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onPause(int token, DownloadReason reason, int downloaded, int total) {
                // The pause is logged only on entering PAUSED from another state; repeated pause
                // callbacks stay silent.
                if (lastStatus != DownloadStatus.PAUSED)
                    Log.i("onPause - percent: " + token + " lastStatus:" + lastStatus + " reason:" + reason);
                lastStatus = DownloadStatus.PAUSED;
            }

            @Override
            public void onPending(int token, int downloaded, int total) {
                if (lastStatus != DownloadStatus.PENDING)
                    Log.i("onPending - lastStatus:" + lastStatus);
                lastStatus = DownloadStatus.PENDING;
            }

            @Override
            public void onFail(int token, DownloadReason reason, int httpStatusCode, int systemErrorCode) {
                // Only a missing write-storage permission on API 23 and later is handled. Any
                // other failure, or an older device, leads to no action here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    {
                        // When Android says a rationale should be shown, the permission is
                        // requested again through Ask with the rationale text.
                        if (shouldShowRequestPermissionRationale(permission)) {
                            //just request the permission
                            Ask.on(PodcastMainActivity.this)
                                    .forPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withRationales(getResources().getString(R.string.podcast_storage_permission)) //optional
                                    .go();
                        } else{
                            // Remember in preferences whether the permission was already requested
                            boolean writeDialogShowed = false;
                            // The write_dialog_showed flag splits the remaining case. The first
                            // time, the permission is requested and the flag is set. Later times,
                            // the user is pointed to the app settings instead.
                            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (mPrefs != null) {
                                writeDialogShowed = mPrefs.getBoolean("write_dialog_showed",false);
                            }
                            if (writeDialogShowed) {
                                // Show a dialog explaining why you need to go into settings to enable the storage permission
                                try {
                                    // Explains that the permission must be enabled in settings; OK
                                    // opens the settings screen, and the dialog cannot be
                                    // dismissed by tapping outside it.
                                    new MaterialDialog.Builder(PodcastMainActivity.this)
                                            .title("Note")
                                            .content(getResources().getString(R.string.podcast_storage_permission_handle_never_ask_again))
                                            .positiveText(R.string.dialog_ok)
                                            .negativeText(R.string.dialog_cancel)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    RadioUtils.logmsg(mContext, "Case 5: User denied the permission and also clicked on the Never Show again check box.");
                                                    RadioUtils.goToSettings(mContext);
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                // Cancel only closes the dialog, and the download
                                                // stays failed.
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
                                // The request is sent first and the flag is stored after, so the
                                // settings dialog appears only on a later failure.
                                Ask.on(PodcastMainActivity.this)
                                        .forPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .withRationales(getResources().getString(R.string.podcast_storage_permission)) //optional
                                        .go();
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putBoolean("write_dialog_showed", true);
                                editor.apply();
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancel(int token, int downloaded) {
                Log.i("onCancel");
            }

            @Override
            public void onRunning(int percent, int totalSize, int downloaded, float speed) {
                // Progress is logged only when the percentage grows, which keeps repeated
                // callbacks at the same value out of the log.
                if (percent > lastPercent) {
                    Log.i("onRunning percent: " + percent);
                    lastPercent = percent;
                }
                lastStatus = DownloadStatus.RUNNING;
            }
        };
    }

    // LocalBroadcast receiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleMessage(context, intent);
        }
    };
    private void handleMessage(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        // A stop from the player notification clears the playing URL and title and sets the
        // position to -1, then redraws the rows so no episode appears as playing.
        if (intent.getAction().equals("com.talbevo.indiaradio.RadioActivity.NOTIF_STOP"))
        {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("podcasting_url", "");
            editor.putInt("podcasting_stream_pos", -1);
            editor.putString("podcasting_title", "");
            editor.apply();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    // Download Button click listener and Stream button listener
    private class PodcastItemSelect implements PodcastItemClickListener {

        /**
         * The button's label decides the action. A label equal to the podcast_stream string starts
         * playback; any other label is treated as stop.
         */
        @Override
        public void onStreamClick(View view, Article item, int position) {
            Button streamButton = view.findViewById(R.id.podcastStreamButton);
            if (streamButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.podcast_stream))) {
                String streamingUrl = null;
                String mediaType = null;
                String enclosureUrl = null;
                String enclosureMediaType = null;
                // A first guess at the media type comes from the MIME type of the guid URL, which
                // is used as the stream when it is audio or video.
                String mimeType = MimeTypesTools.getMimeType(mContext, item.getGuid());
                if (mimeType != null) {
                    if (mimeType.contains("audio")) {
                        mediaType = "audio";
                        streamingUrl = item.getGuid();
                    } else if (mimeType.contains("video")) {
                        mediaType = "video";
                        streamingUrl = item.getGuid();
                    }
                }
                String enclosureMimeType = item.getEnclosureMimeType();
                boolean enclosureTypeKnown = false;
                // The enclosure MIME type, when the feed gives one, is trusted only when it names
                // audio or video; otherwise the type is guessed from the enclosure URL.
                if (enclosureMimeType != null && (enclosureMimeType.contains("audio") || enclosureMimeType.contains("video"))) {
                    enclosureTypeKnown = true;
                }
                if (!enclosureTypeKnown) {
                    enclosureMimeType = MimeTypesTools.getMimeType(mContext, item.getEnclosure());
                }
                // A resolved enclosure always replaces the guid URL, even when its type is neither
                // audio nor video; in that case the guid's media type is kept.
                if (enclosureMimeType != null) {
                    enclosureUrl = item.getEnclosure();
                    if (enclosureMimeType.contains("audio")) {
                        enclosureMediaType = "audio";
                    } else if (enclosureMimeType.contains("video")) {
                        enclosureMediaType = "video";
                    }
                }
                // For example, a guid typed audio and an enclosure typed video/mp4 give the
                // enclosure URL played as video.
                if (enclosureMimeType != null) {   // Prioritize URL found in Enclosure tag
                    streamingUrl = enclosureUrl;
                }
                if (enclosureMediaType != null) {
                    mediaType = enclosureMediaType;
                }
                if (streamingUrl != null) {
                    // The chosen URL is passed through RadioUtils.getUrlfromUrl before it is used
                    // for playback.
                    streamingUrl = RadioUtils.getUrlfromUrl(streamingUrl);
                }
                if ((mediaType != null) && mediaType.equals("audio")) { // Play audio
                    // Audio starts ijkPlayerRadioService with the URL, a fixed bitrate string and
                    // notification text made from the feed and episode titles.
                    Intent radioIntent = new Intent();
                    radioIntent.setClass(mContext.getApplicationContext(), ijkPlayerRadioService.class);
                    radioIntent.setAction("StartService");
                    radioIntent.putExtra("ExtraURL", streamingUrl);
                    radioIntent.putExtra("ExtraURLisFinal", false);
                    radioIntent.putExtra("StreamingURL", streamingUrl);
                    radioIntent.putExtra("Bitrate","12");
                    radioIntent.putExtra("ExtraNotification", rss_title + ": " + item.getTitle());
                    radioIntent.putExtra("IC_LOGO", "R.drawable.ic_logo");
                    radioIntent.putExtra("InoutSource", "Podcast");
                    mContext.startService(radioIntent);
                    // commit writes synchronously, so the URL, row and feed title are stored
                    // before the list redraws.
                    mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("podcasting_url", streamingUrl);
                    editor.putInt("podcasting_stream_pos", position);
                    editor.putString("podcasting_title", rss_title);
                    editor.commit();
                    mAdapter.notifyDataSetChanged();
                } else if ((mediaType != null) && mediaType.equals("video")) {        // Play video
                    // Video opens ijkPlayerPodcastVideoService through startActivityForResult with
                    // request code 11, carrying the same kind of extras as the audio service.
                    Intent videoIntent = new Intent();
                    videoIntent.setClass(mContext.getApplicationContext(), ijkPlayerPodcastVideoService.class);
                    if (streamingUrl != null) {
                        // The scheme changes from http to https only for feeds whose title
                        // contains the RTHK.HK marker; the URL then goes through getUrlfromUrl a
                        // second time.
                        if (streamingUrl.contains("http:")) {
                            if (rss_title.contains("RTHK.HK")) {
                                streamingUrl = streamingUrl.replaceFirst("http:", "https:");
                            }
                        }
                        streamingUrl = RadioUtils.getUrlfromUrl(streamingUrl);
                    }
                    videoIntent.putExtra("ExtraURL", streamingUrl);
                    videoIntent.putExtra("ExtraURLisFinal", false);
                    videoIntent.putExtra("StreamingURL", streamingUrl);
                    videoIntent.putExtra("Bitrate","12");
                    videoIntent.putExtra("ExtraNotification", rss_title + ": " + item.getTitle());

                    startActivityForResult(videoIntent,11);
                    mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("podcasting_url", streamingUrl);
                    editor.putInt("podcasting_stream_pos", position);
                    editor.putString("podcasting_title", rss_title);
                    editor.commit();
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Reached when neither the guid nor the enclosure resolved to audio or video.
                    RadioUtils.toastshort(mContext, "Sorry, cannot play the streaming source, it seems the source is invalid.");
                }
            } else {    // Now showing "Stop" sign on the button, now execute
                if (ijkPlayerRadioService.STATE != 2) {   // The service has not ended
                    ijkPlayerRadioService.stopService(getApplicationContext());
                    // Stopping clears the URL and sets the position to -1 but leaves
                    // podcasting_title as it was.
                    mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("podcasting_url", "");
                    editor.putInt("podcasting_stream_pos", -1);
                    editor.apply();
                    mAdapter.notifyDataSetChanged();
                    // Now show an interstitial ad
                    Random rand = new Random();
                    int randomint = rand.nextInt(101);
                    if ((randomint <= randomplay) && (randomint % modx == 0 )) {
                        if (adsAllowed) {
                            if (interstitialAd != null) {
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                }
                            }
                            // After a passing draw a new ad is requested whether or not one was
                            // shown, so the next stop can use it.
                            AdRequest adRequest1 = new AdRequest.Builder()
                                    .addTestDevice("60B65278014EE8CB421A622106A329E7")
                                    .build();
                            interstitialAd.loadAd(adRequest1);
                        }
                    }
                }
            }
        }

        @Override
        public void onDownloadClick(View view, Article item, int position) {
            // Builds the saved file name as the publish date, an underscore, the stripped feed
            // title, another underscore and the name taken from the URL. A feed titled "A-B Radio:
            // News" contributes "ABRadioNews".
            FileItem downloadItem = new FileItem();
            String formatteddatestr = "";
            try {
                SimpleDateFormat inFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                Date pubdate = inFormat.parse(item.getPubDate());
                // An RFC-822 style pubDate is reformatted to the compact yyyyMMdd form, so file
                // names sort by date.
                SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                formatteddatestr = outFormat.format(pubdate);
            } catch (ParseException | NullPointerException pe) {
                // a missing pubDate (null) is used as given, like one that doesn't parse
                pe.printStackTrace();
                // The raw pubDate text, or null, goes into the file name when the date cannot be
                // reformatted.
                formatteddatestr = item.getPubDate();
            }
            String enclosureMimeType = item.getEnclosureMimeType();
            boolean enclosureTypeKnown = false;
            // The enclosure type is resolved the same way as in onStreamClick: the feed's type is
            // used when it names audio or video, otherwise the type is guessed from the URL.
            if (enclosureMimeType != null && (enclosureMimeType.contains("audio") || enclosureMimeType.contains("video"))) {
                enclosureTypeKnown = true;
            }
            if (!enclosureTypeKnown) {
                enclosureMimeType = MimeTypesTools.getMimeType(mContext, item.getEnclosure());
            }
            String enclosureUrl = null;
            String enclosureMediaType = null;
            String fileNameStr = "";
            String fileFullPathStr = "";
            if (enclosureMimeType != null) {
                enclosureUrl = item.getEnclosure();
                if (enclosureMimeType.contains("audio")) {
                    enclosureMediaType = "audio";
                } else if (enclosureMimeType.contains("video")) {
                    enclosureMediaType = "video";
                }
            }
            // The URL and file name are set only when a MIME type was resolved. Otherwise the
            // token and URI stay null and the name ends with an underscore.
            if (enclosureUrl != null) {
                enclosureUrl = RadioUtils.getUrlfromUrl(enclosureUrl);
                fileNameStr = RadioUtils.getFileNameFromURL(enclosureUrl);
            }
            downloadItem.setToken(enclosureUrl);
            downloadItem.setArticleTitle(item.getTitle());
            downloadItem.setUri(enclosureUrl);
            rsstitlemod = rss_title.replaceAll("(\\r|\\n|\\-|\\+|\\.|\\^|:|,| )","");
            // The full path repeats the Downloads folder and name given to setDestinationDir, so
            // an existing file can be found on disk.
            fileFullPathStr = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + formatteddatestr + "_" + rsstitlemod + "_" + fileNameStr;
            downloadItem.setFileName(formatteddatestr + "_" + rsstitlemod + "_" + fileNameStr);
            Button downloadButton = view.findViewById(R.id.podcastDownloadButton);
            // The listener is created before getDownloader, which reads the downloadListener
            // field.
            initDownloadListener(position);
            Downloader downloader = getDownloader(downloadItem, downloadListener);
            // A click on an episode that is running, paused or pending cancels that download,
            // which makes the button a toggle.
            if (downloader.getStatus(downloadItem.getToken()) == DownloadStatus.RUNNING ||
                    downloader.getStatus(downloadItem.getToken()) == DownloadStatus.PAUSED ||
                    downloader.getStatus(downloadItem.getToken()) == DownloadStatus.PENDING) {
                downloader.cancel(downloadItem.getToken());
            } else {
                // A finished download, or a file already on disk, is opened in an external player
                // through a FileProvider URI with read permission granted.
                if (downloader.getStatus(downloadItem.getToken()) == DownloadStatus.SUCCESSFUL || RadioUtils.fileExists(fileFullPathStr)) {  // Now start the player
                    File file = new File(fileFullPathStr);
                    Uri uri = FileProvider.getUriForFile(mContext, (mContext.getApplicationContext().getPackageName() + ".fileProvider"), file);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if ("audio".equals(enclosureMediaType)) {
                        intent.setDataAndType(uri, "audio/*");
                    } else if ("video".equals(enclosureMediaType)) {
                        intent.setDataAndType(uri, "video/*");
                    } else {
                        intent.setDataAndType(uri, enclosureMimeType);
                    }
                    // The viewer starts in a new task that clears any existing one, as starting an
                    // activity from the application context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mContext.startActivity(intent);
                    // The radio service is stopped, and this episode is then recorded as the one
                    // playing from this feed.
                    ijkPlayerRadioService.stopService(getApplicationContext());
                    mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("podcasting_url", enclosureUrl);
                    editor.putInt("podcasting_stream_pos", position);
                    editor.putString("podcasting_title", rss_title);
                    editor.commit();
                } else {
                    // No download exists and no file is on disk, so a new download is queued under
                    // the enclosure URL token.
                    downloader.start();
                }
            }
        }
    }
}
