package com.talbevo.jpradio;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talbevo.jpradio.bean.UriBean;
import com.talbevo.jpradio.classes.AppModel;
import com.talbevo.jpradio.classes.Podcast;
import com.talbevo.jpradio.classes.StationModel;
import com.talbevo.jpradio.classes.Weather;
import com.talbevo.jpradio.comparators.PodcastComparatorByFavorite;
import com.talbevo.jpradio.comparators.PodcastComparatorByName;
import com.talbevo.jpradio.comparators.PodcastComparatorByNameDescending;
import com.talbevo.jpradio.comparators.StationModelsComparatorByFavorite;
import com.talbevo.jpradio.comparators.StationModelsComparatorByName;
import com.talbevo.jpradio.comparators.StationModelsComparatorByNameDescending;
import com.talbevo.jpradio.comparators.StationModelsComparatorByOwn;
import com.talbevo.jpradio.exceptions.BadGatewayException;
import com.talbevo.jpradio.exceptions.GatewayTimeoutException;
import com.talbevo.jpradio.exceptions.ServerErrorException;
import com.talbevo.jpradio.tasks.GenericRequestTask2;
import com.talbevo.jpradio.tasks.ParseResult;
import com.talbevo.jpradio.tasks.TaskOutput;
import com.talbevo.jpradio.transport.AbsTransport;
import com.talbevo.jpradio.transport.TransportFactory;
import com.talbevo.jpradio.utils.PageUrlResolver;
import com.talbevo.jpradio.utils.RadioUtils;
import com.talbevo.jpradio.utils.UnitConvertor;
import com.talbevo.jpradio.utils.UrlResolver;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.vorlonsoft.android.rate.AppRate;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;

import wseemann.media.jplaylistparser.parser.AutoDetectParser;
import wseemann.media.jplaylistparser.playlist.Playlist;
import wseemann.media.jplaylistparser.playlist.PlaylistEntry;

/**
 * Acts as its own listener for search text, drawer clicks, drawer open and close, and metadata
 * loader callbacks. Lifecycle order matters here: onCreate builds the views and the drawer,
 * onStart runs the status check, onResume attaches the service state listener and loads the lists,
 * and onPause detaches the listener again.
 */
public class RadioActivityRecyclerView extends AppCompatActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<Metadata>>, Drawer.OnDrawerItemClickListener, Drawer.OnDrawerListener {
    public static final boolean METADATA = false;
    public static final boolean SORT_STATIONS = false;
    /**
     * Result codes built by chaining, so RESULT_OK_READED is 1, RESULT_OK_DOWNLOADED 2 and
     * RESULT_FAILED 3. RESULT_BACKPRESSED, like RESULT_OK, makes onActivityResult reload the
     * station list after the add-station screen closes.
     */
    public static final int RESULT_OK_READED = 1;
    public static final int RESULT_OK_DOWNLOADED = RESULT_OK_READED + 1;
    public static final int RESULT_FAILED = RESULT_OK_DOWNLOADED + 1;
    public static final int RESULT_BACKPRESSED = 100;
    /**
     * Own stations added or edited by the user are serialized to this file by saveOwnStations, and
     * StationLoader appends them to the station list. SELIALIZE_TO_PODCASTOWNFILE plays the same
     * part for podcasts in PodcastLoader.
     */
    public static final String SELIALIZE_TO_OWNFILE = "own5.object";
    public static final String SELIALIZE_TO_PODCASTOWNFILE = "podcastown.object";
    static final int BUFFER_SIZE = 2048;
    /**
     * Outcomes that DetermineActionTask and JParsekissradio write into mAction; their
     * onPostExecute starts a player only on URL_ACTION_PLAY.
     */
    public static final String URL_ACTION_PLAY = "play";
    public static final String URL_ACTION_BROWSE = "browse";
    public static final String URL_ACTION_UNDETERMINED = "undetermined";
    //Define fixed value
    public static final int SHOW_RADIO = 0;
    public static final int SHOW_PODCAST = 1;
    /**
     * Action codes for loadStations and loadPodcasts. StationLoader tests only ACTION_UPDATE_LIST
     * and PodcastLoader only ACTION_UPDATE_PODCAST; every other value reads the cache.
     */
    public static final int ACTION_ACTIVITY_START = 0;
    public static final int ACTION_UPDATE_LIST = ACTION_ACTIVITY_START + 1;
    public static final int ACTION_START_PODCAST = ACTION_UPDATE_LIST + 1;
    public static final int ACTION_UPDATE_PODCAST = ACTION_START_PODCAST + 1;
    public static final int ACTION_CHANGE_LAYOUT = ACTION_UPDATE_PODCAST + 1;
    /**
     * Request codes chained from 1 to 7, so BACK_FROM_ADDSTATION is 2 and BACK_FROM_RECORDINGS is
     * 3. BACK_FROM_WEBCAMS is 1, the same code the video player is started with, and
     * onActivityResult handles code 1 as the return from that player.
     */
    static final int BACK_FROM_WEBCAMS = 1;
    static final int BACK_FROM_ADDSTATION = BACK_FROM_WEBCAMS + 1;
    static final int BACK_FROM_RECORDINGS = BACK_FROM_ADDSTATION + 1;
    static final int BACK_FROM_FAVORITE = BACK_FROM_RECORDINGS + 1;
    static final int BACK_FROM_ALL = BACK_FROM_FAVORITE + 1;
    static final int BACK_FROM_OTHERRADIOS = BACK_FROM_ALL + 1;
    static final int BACK_FROM_YOUTUBE = BACK_FROM_OTHERRADIOS + 1;
    /**
     * Static, so the value outlives a recreated activity within the same process. onCreate reloads
     * it from the "isGridView" preference, and fabButtonClicked flips and saves it.
     */
    public static boolean isGrid = false;
    private static final String TAG = "RadioActivityRecyclerView";
    /**
     * Cache of the downloaded station list. StationLoader reads it unless an update is asked for,
     * deletes it before an update and writes the fresh list back. SELIALIZE_TO_JSON holds the last
     * status record and SELIALIZE_TO_PODCASTFILE the podcast list.
     */
    private static final String SELIALIZE_TO_FILE = "stations4.object";
    /**
     * Weather refresh interval used by shouldUpdate: 5 * 60 * 1000 = 300000 ms.
     */
    private static final int NO_UPDATE_REQUIRED_THRESHOLD = 5 * 60 * 1000;
    private static final String SELIALIZE_TO_JSON = "json6.object";
    private static final String SELIALIZE_TO_PODCASTFILE = "podcast5.object";
    protected static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    protected static final int MY_PERMISSIONS_COARSE_LOCATION = 1;
    /**
     * Map the unit keys stored in preferences to string resource ids. Both are static and filled
     * once by initMappings behind mappingsInitialised; until it has run, localize returns the
     * stored key unchanged.
     */
    private static Map<String, Integer> speedUnits = new HashMap<>(3);
    private static Map<String, Integer> pressUnits = new HashMap<>(3);
    private static boolean mappingsInitialised = false;
    ActionBar actionBar;
    FloatingActionButton fab;
    ProgressDialog progressDialog;
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;
    View appView;
    boolean updateapp;
    boolean updatejson;
    String jsonurl;
    int theme;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Versions from the latest status fetch. JsonCheckLoader.onPostExecute sets them only when
     * both the cached and the fetched record are present.
     */
    private int current_podcastversion;
    private int current_jsonversion;
    JsonCheckLoader jcheckloader;
    WebView svgwv;
    byte[] mBuffer;
    LocationManager locationManager;
    int network_stations_count;
    int local_stations_count;
    AlertDialog dialog;
    AlertDialog.Builder builder;

    final String jasonFormatUpdatedPref = "jasonFormatUpdated";
    private RecyclerView mRecyclerView;
    private RadioRecyclerAdapter mAdapter;
    private LoaderManager.LoaderCallbacks<List<Metadata>> mCallbacks;
    private String mAction;
    /**
     * Counter for loader ids, raised before every initLoader call so each stream start gets a new
     * id. initLoader with an id already in use hands back the existing loader instead of loading
     * metadata for the new URL.
     */
    private int mId = 0;
    private File mOutputFile;
    private FileOutputStream mFileOutputStream;
    private TextView message;
    private ProgressBar progress;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView SongInfo;
    private String RecordingFileName;
    private boolean mIsRecording = false;
    private AdRequest request;
    private String metastring;
    private Menu menu;
    /**
     * Adapter position and StationModel hashCode of the last tapped station, set in StationSelect
     * and saved under the same preference names. ScrollToPositionRadio reloads them, and
     * notifyItemChanged uses the position to redraw that row.
     */
    public int currentlistposition = -1;
    public int currentlisthashcode = -1;
    /**
     * Position and hashCode of the station last handed to a player, copied from the current pair
     * once a resolver starts the service. -1 means nothing has been started in this activity yet.
     * The failure paths restore GROP and STATE from these values only when previouslistpos is 0 or
     * more, and the stop action sets both to 0.
     */
    public int previouslistpos = -1;
    public int previouslisthashcode = -1;
    /**
     * Radio service STATE captured by StationSelect just before a resolver runs, so
     * DetermineActionTask and JParsekissradio can put it back when resolving fails.
     */
    public int previousstate = 0;
    /**
     * Sleep timer value from the last SLEEPTIMER broadcast; it stays -1 until one arrives.
     */
    public int remaining_sleeptime = -1;
    public String current_filter;
    public String current_playing;
    /**
     * SHOW_RADIO or SHOW_PODCAST, mirroring the "radio_or_podcast" preference. It decides which
     * list the search filter and the sort actions act on, and which switch action
     * onPrepareOptionsMenu hides.
     */
    public int radio_or_podcast = SHOW_RADIO;
    public String recentCity = "";
    private int queryLength;
    ImageView refreshIcon;
    /**
     * Task handles kept so cancelLoadStations can cancel them in onStop. JParseUrl2 and
     * JParsekissradio instances are not stored in fields.
     */
    private JParseUrl jparseurltask;
    private JParseASX jparseasxtask;
    private AccountHeader headerResult = null;
    private Drawer drawerResult = null;
    private Toolbar toolbar = null;
    private boolean debug = true;
    private DetermineActionTask determinactiontask;
    /**
     * Separate managers for the station list and the podcast list. A new GridLayoutManager
     * replaces each one whenever the grid setting or the orientation changes; list mode is a
     * one-column grid.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.LayoutManager pLayoutManager;
    /**
     * Drawer identifiers used as keys: 10 + i for primary items, 2000 + i for states, 4001 for the
     * podcast item and 5000 + i for podcast categories. 19 and 29 are the two expandable headers,
     * and 3001 to 3006 are the fixed actions. The ranges must stay disjoint, because
     * withHasStableIds(true) and onItemClick both rely on them.
     */
    Dictionary<Number, String> drawerDict = new Hashtable<Number, String>();
    private Typeface typeLight;
    /** Variable Definition for Weather Display */
    Weather todayWeather = new Weather();
    private List<Weather> longTermWeather = new ArrayList<>();
    private List<Weather> longTermTodayWeather = new ArrayList<>();
    private List<Weather> longTermTomorrowWeather = new ArrayList<>();

    boolean destroyed = false;
    TextView todayTemperature;
    TextView todayDescription;
    TextView todayWind;
    TextView todayHumidity;
    TextView todayIcon;
    TextView todayMinMax;
    Typeface weatherFont;
    TextView todaySunrise;
    TextView todaySunset;
    TextView lastUpdate;
    TextView todayLocation;
    LinearLayout drawerLayout;
    /**
     * elapsedRealtime of the last station tap, used by StationSelect to reject a second tap that
     * comes within 500 ms.
     */
    private long lastClickMillis;
    private AdColonyInterstitial ad;
    private AdColonyInterstitialListener listener;
    private AdColonyAdOptions adOptions;

    private boolean adColonyFullscreenFilled = false;
    /**
     * Interstitial ad parameters read by handleMessage and onActivityResult. onCreate replaces
     * these defaults with values from preferences, and JsonCheckLoader fills those preferences
     * from the status record, so new values take effect at the next onCreate. modx and mody are
     * used with %, so a value of 0 would throw ArithmeticException.
     */
    private int strategy = 1;
    private int randomplay = 50;
    private int modx = 3;
    private int mody = 5;
    private int hitcount = 3;
    /**
     * The most recent loader tasks. loadStations and loadPodcasts replace them with a new task on
     * every call.
     */
    private StationLoader stationLoader;
    private RadioRecyclerPodcastAdapter pAdapter;
    private RecyclerView pRecyclerView;
    private PodcastLoader podcastLoader;

    public RadioActivityRecyclerView() {
    }

    /**
     * The theme is set before super.onCreate and setContentView so the inflated views pick it up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
        AudienceNetworkAds.initialize(this);
        // Kept as a field so the resolver tasks, which are inner classes, can pass the activity to
        // initLoader as the loader callbacks.
        mCallbacks = this;
        metastring = "";
        // With readAgain false, defaults from prefs.xml are written only when they have not been
        // applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main_recyclerview);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAction = null;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both dates go through Integer.parseInt, so the stored "noAdsDate" and
        // RadioUtils.getCurrentDate must be plain digit strings or parseInt throws
        // NumberFormatException. Ads are allowed only while the current number is strictly greater
        // than the stored one; an equal value turns them off.
        String noAdsDate = "0";
        String currentDate;
        currentDate = RadioUtils.getCurrentDate();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (mPrefs != null) {
            updatejson = mPrefs.getBoolean(getString(R.string.updateradio), true);
            updateapp = mPrefs.getBoolean(getString(R.string.newappversion), false);
            jsonurl = mPrefs.getString(getString(R.string.jsonurl), "NA");
            randomplay = mPrefs.getInt("randomplay", 50);
            modx = mPrefs.getInt("modx", 3);
            mody = mPrefs.getInt("mody", 5);
            hitcount = mPrefs.getInt("hitcount", 3);
            strategy = mPrefs.getInt("strategy", 1);
            noAdsDate = mPrefs.getString("noAdsDate", "19000000");
        }

        if (Integer.parseInt(currentDate) > Integer.parseInt(noAdsDate)) {
            adsAllowed = true;
        } else {
            adsAllowed = false;
        }

        // Drawer order is: primary items, the expandable states header, the podcast section, the
        // expandable podcast category header, then the fixed actions. Each item builder also fills
        // drawerDict, so the builders must run before onItemClick can look up a name.
        // withSavedInstance restores the drawer's own state after recreation.
        drawerResult = new DrawerBuilder()
                .withActivity(this)
                .withStickyHeader(R.layout.drawer_header)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withSavedInstance(savedInstanceState)
                .addDrawerItems(
                        getppDrawerItems()
                )
                .addDrawerItems(
                        new ExpandableDrawerItem().withName(R.string.drawer_item_states).withIcon(CommunityMaterial.Icon2.cmd_map_plus).withIdentifier(19).withIconColorRes(RadioUtils.getRandomColor(12)).withSelectable(false).withSubItems(
                                getssDrawerItems()
                        )
                )
                .addDrawerItems(
                        getpodcastDrawerItems()
                )
                .addDrawerItems(
                        new ExpandableDrawerItem().withName(R.string.drawer_item_podcast_category).withIcon(CommunityMaterial.Icon2.cmd_podcast).withIdentifier(29).withIconColorRes(RadioUtils.getRandomColor(12)).withSelectable(false).withSubItems(
                                getpodcastssDrawerItems()
                        )
                )
                .addDrawerItems(
                        getttDrawerItems()
                )
                .withOnDrawerItemClickListener(this)
                .withShowDrawerOnFirstLaunch(false)
                .withOnDrawerListener(this)
                .build();

        message = findViewById(R.id.activity_radio_message);
        progress = findViewById(R.id.activity_radio_progress);

        SongInfo = findViewById(R.id.textMetadata);

        // isGrid picks the FAB icon and the span count below. The icon shows the mode that a tap
        // switches to: grid mode shows the list icon.
        isGrid = mPrefs.getBoolean("isGridView", false);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new fabButtonOnClickListener());
        if (isGrid) {
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_list));
        } else {
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid));
        }
        mRecyclerView = findViewById(R.id.recyclerView);
        // Without an item animator, notifyItemChanged redraws a row in place instead of
        // cross-fading it.
        mRecyclerView.setItemAnimator(null);
        if (isGrid) {
            // column_count is a string resource parsed as an int, so it must hold digits. List
            // mode uses a one-column GridLayoutManager, which keeps the GridLayoutManager cast in
            // the podcast scroll listener valid in both modes.
            mLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)));

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
        } else {
            mLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, 1);

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
        }

        // The podcast list gets the same layout rules as the station list, using its own manager.
        pRecyclerView = findViewById(R.id.recyclerViewPodcast);
        pRecyclerView.setItemAnimator(null);
        if (isGrid) {
            pLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)));

            pRecyclerView.setLayoutManager(pLayoutManager);
            pRecyclerView.setHasFixedSize(true);
        } else {
            pLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, 1);

            pRecyclerView.setLayoutManager(pLayoutManager);
            pRecyclerView.setHasFixedSize(true);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The interstitial object exists even when ads are off; calls to loadAd and show on it sit
        // behind adsAllowed.
        interstitialAd =
                new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // The shared request is built only when ads are allowed and stays null otherwise.
        // onActivityResult uses it only behind the same flag.
        if (adsAllowed) {
            request = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        }
        // On devices without the multi-window SDK, initialize throws SsdkUnsupportedException,
        // which is printed and ignored.
        SMultiWindow samsungmultiwindow = new SMultiWindow();
        try {
            samsungmultiwindow.initialize(this);
        } catch (SsdkUnsupportedException e1) {
            // Error Handling
            e1.printStackTrace();
        }

        // Local broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.talbevo.jpradio.RadioActivity.REQUEST_PROCESSED"));
        // One receiver handles all six actions. unregisterReceiver in onDestroy removes all of them
        // at once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.talbevo.jpradio.RadioActivity.NOTIF_STOP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.talbevo.jpradio.RadioActivity.NOTIF_START"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.talbevo.jpradio.RadioActivity.NOTIF_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.talbevo.jpradio.RadioActivity.NOTIF_ERROR_STOP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.talbevo.jpradio.RadioActivity.SLEEPTIMER"));

        // Light typeface used for the song bar and for the fields of the station edit dialog.
        typeLight = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "fonts/roboto_light.ttf");

        // Starting the fast-tap guard at creation means a station tap within 500 ms of onCreate
        // shows the fast-click toast instead of playing.
        lastClickMillis = SystemClock.elapsedRealtime();

        destroyed = false;
        // Fills the unit maps before the drawer's weather panel can call localize.
        initMappings();

        // Monitor launch times and interval from installation
        AppRate.with(this)
                .setInstallDays((byte) 3)
                .setLaunchTimes((byte) 4)
                .setRemindInterval((byte) 5)
                .setRemindLaunchesNumber((byte) 4)
                .monitor();
    }

    /**
     * Builds the top drawer items from R.array.primarydrawer with identifiers 10 + i. The first
     * four entries therefore match the fixed cases 10 to 13 in onItemClick, and later ones reach
     * its generic branch by name; a fifth entry, for example, gets 14 and filters the station list
     * by its own text.
     */
    private IDrawerItem[] getppDrawerItems() {
        String[] states = getResources().getStringArray(R.array.primarydrawer);
        IDrawerItem[] primary_drawer_list = new IDrawerItem[states.length];

        for (int i = 0; i < states.length; i++) {
            long j = i + 10;
            drawerDict.put(j, states[i]);
            primary_drawer_list[i] = new PrimaryDrawerItem().withName(states[i]).withIcon(CommunityMaterial.Icon2.cmd_playlist_play).withIdentifier(j).withIconColorRes(RadioUtils.getRandomColor(i)).withSelectable(false);
        }
        return primary_drawer_list;
    }

    /**
     * State items get identifiers 2000 + i, so the third entry of R.array.states is 2002.
     * onItemClick filters the station list by the name stored under that key in drawerDict.
     */
    private IDrawerItem[] getssDrawerItems() {
        String[] states = getResources().getStringArray(R.array.states);
        IDrawerItem[] sub_drawer_list = new IDrawerItem[states.length];

        for (int i = 0; i < states.length; i++) {
            long j = i + 2000;
            drawerDict.put(j, states[i]);
            sub_drawer_list[i] = new SecondaryDrawerItem().withName(states[i]).withIcon(CommunityMaterial.Icon2.cmd_map_marker_outline).withIdentifier(j);
        }
        return sub_drawer_list;
    }


    /**
     * A section header plus one item with identifier 4001. onItemClick checks for 4001 before any
     * range test and switches to the podcast list.
     */
    private IDrawerItem[] getpodcastDrawerItems() {
        IDrawerItem[] radio_list = new IDrawerItem[2];
        radio_list[0] = new SectionDrawerItem().withDivider(true).withName("Podcast");
        drawerDict.put(4001, "Podcast");
        radio_list[1] = new SecondaryDrawerItem().withName(R.string.drawer_podcast).withIcon(CommunityMaterial.Icon2.cmd_podcast).withIdentifier(4001).withIconColorRes(RadioUtils.getRandomColor(12)).withSelectable(false);
        return radio_list;
    }

    /**
     * Podcast category items get identifiers 5000 + i. onItemClick sends the name stored under
     * that key in drawerDict to the podcast adapter's filter.
     */
    private IDrawerItem[] getpodcastssDrawerItems() {
        String[] states = getResources().getStringArray(R.array.podcastcategories);
        IDrawerItem[] sub_drawer_list = new IDrawerItem[states.length];

        for (int i = 0; i < states.length; i++) {
            long j = i + 5000;
            drawerDict.put(j, states[i]);
            sub_drawer_list[i] = new SecondaryDrawerItem().withName(states[i]).withIcon(CommunityMaterial.Icon2.cmd_podcast).withIdentifier(j).withIconColorRes(RadioUtils.getRandomColor(i));
        }
        return sub_drawer_list;
    }

    /**
     * Fixed actions 3001 to 3006, each matched by its identifier in onItemClick. The first slot is
     * an unnamed divider.
     */
    private IDrawerItem[] getttDrawerItems() {
        IDrawerItem[] tt_drawer_list = new IDrawerItem[7];
        tt_drawer_list[0] = new SectionDrawerItem().withDivider(true);
        tt_drawer_list[1] = new SecondaryDrawerItem().withName(R.string.drawer_item_add_station).withIcon(CommunityMaterial.Icon2.cmd_tab_plus).withIdentifier(3001).withIconColorRes(RadioUtils.getRandomColor(20)).withSelectable(false);
        tt_drawer_list[2] = new SecondaryDrawerItem().withName(R.string.drawer_item_update_list).withIcon(CommunityMaterial.Icon.cmd_cloud_download).withIdentifier(3002).withIconColorRes(RadioUtils.getRandomColor(21)).withSelectable(false);
        tt_drawer_list[3] = new SecondaryDrawerItem().withName(R.string.drawer_item_share).withIcon(CommunityMaterial.Icon2.cmd_share_variant).withIdentifier(3003).withIconColorRes(RadioUtils.getRandomColor(22)).withSelectable(false);
        tt_drawer_list[4] = new SecondaryDrawerItem().withName(R.string.drawer_item_remove_ads).withIcon(CommunityMaterial.Icon.cmd_cash).withIdentifier(3004).withIconColorRes(RadioUtils.getRandomColor(23)).withSelectable(false);
        tt_drawer_list[5] = new SecondaryDrawerItem().withName(R.string.drawer_item_about).withIcon(CommunityMaterial.Icon.cmd_file_question).withIdentifier(3005).withIconColorRes(RadioUtils.getRandomColor(24));
        tt_drawer_list[6] = new SecondaryDrawerItem().withName(R.string.drawer_item_recordings).withIcon(CommunityMaterial.Icon2.cmd_record_rec).withIdentifier(3006).withIconColorRes(RadioUtils.getRandomColor(25)).withSelectable(false);
        return tt_drawer_list;
    }


    //This event runs when the layout is shown/resumed from a layout underneath it.
    @Override
    protected void onResume() {
        // The local request shadows the field. The interstitial is preloaded here so handleMessage
        // can show it on a later stream start.
        super.onResume();
        AdRequest request = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        if (adsAllowed) {
            interstitialAd.loadAd(request);
        }

        //register_stateChangeListener
        ijkPlayerRadioService.stateChangeListener = onStateChangeListener;
        // Loading runs after the listener is attached. process_recyclerview loads only what is
        // missing, then ScrollToPositionRadio moves to the saved row.
        process_recyclerview();
        ScrollToPositionRadio();
    }

    /**
     * The banner is loaded or hidden according to adsAllowed, which onCreate has already set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdView adCardTopBannerView = findViewById(R.id.adView);

        AdRequest request = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        if (adsAllowed) {
            adCardTopBannerView.loadAd(request);
        } else {
            adCardTopBannerView.setVisibility(View.GONE);
        }

        // A new task is needed on each start because an AsyncTask instance runs only once.
        // THREAD_POOL_EXECUTOR lets the status check run beside the loaders, which are started
        // with execute and so share the serial executor.
        jcheckloader = new JsonCheckLoader();
        jcheckloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //json load event
    }

    /**
     * The listener is detached before the activity pauses so the service no longer redraws rows of
     * an off-screen list; onResume attaches it again.
     */
    @Override
    protected void onPause() {
        ijkPlayerRadioService.stateChangeListener = null;
        super.onPause();
    }

    private void ScrollToPositionRadio() {

        Bundle sargs = new Bundle();
        String sURI = mPrefs.getString(getString(R.string.streamingurl), "");
        sargs.putString("uri", sURI);
        mId++;
        // Values saved by StationSelect; 0 is the fallback when nothing has been saved yet.
        if (mPrefs != null) {
            current_filter = mPrefs.getString("current_filter", "");
            current_playing = mPrefs.getString("current_playing", "");
            currentlistposition = mPrefs.getInt("currentlistposition", 0);
            currentlisthashcode = mPrefs.getInt("currentlisthashcode", 0);
        }
        // Scrolls to three rows above the saved item so it is not at the very top: saved 10 gives
        // 7, saved 2 gives 0. currentlistposition keeps the saved item for later
        // notifyItemChanged calls.
        mRecyclerView.scrollToPosition(Math.max(0, currentlistposition - 3));
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restores the podcast scroll only while podcasts are shown. The position comes from the
     * scroll listener that PodcastLoader.onPostExecute installs.
     */
    private void ScrollToPositionPodcast() {
        if (radio_or_podcast == SHOW_PODCAST) {
            int Podcast_visible_pos = mPrefs.getInt("Podcast_visible_pos", 0);
            pRecyclerView.scrollToPosition(Podcast_visible_pos);
        }
    }

    /**
     * Makes the same visibility switch as process_recyclerview but loads nothing.
     */
    private void showRadioOrPodcast() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        radio_or_podcast = mPrefs.getInt("radio_or_podcast", SHOW_RADIO);
        if (radio_or_podcast == SHOW_RADIO) {
            mRecyclerView.setVisibility(View.VISIBLE);
            pRecyclerView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            pRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows the list saved in "radio_or_podcast". In radio mode it loads only when no adapter
     * exists yet. A pending "updateradio" forces a download, and the flag is cleared right away;
     * while STATE is 1 the flag waits and the lists load as on any start. In podcast mode it
     * re-applies the saved filter and scroll if loaded, else loads both lists.
     */
    private void process_recyclerview() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        radio_or_podcast = mPrefs.getInt("radio_or_podcast", SHOW_RADIO);
        if (radio_or_podcast == SHOW_RADIO) {
            mRecyclerView.setVisibility(View.VISIBLE);
            pRecyclerView.setVisibility(View.GONE);
            if (mAdapter == null) {
                if (updatejson && ijkPlayerRadioService.STATE != 1) {
                    // Podcasts first, so the station loader, which ends last, leaves its
                    // error message on screen.
                    loadPodcasts(ACTION_START_PODCAST);
                    loadStations(ACTION_UPDATE_LIST);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean(getString(R.string.updateradio), false);
                    editor.apply();
                } else {
                    loadStations(ACTION_ACTIVITY_START);
                    loadPodcasts(ACTION_START_PODCAST);
                }
            }
        } else {
            mRecyclerView.setVisibility(View.GONE);
            pRecyclerView.setVisibility(View.VISIBLE);
            current_filter = mPrefs.getString("current_filter", "");
            if (pAdapter != null) {
                pAdapter.getFilter().filter(current_filter);
                int Podcast_visible_pos = mPrefs.getInt("Podcast_visible_pos", 0);
                pRecyclerView.scrollToPosition(Podcast_visible_pos);
            } else {
                loadPodcasts(ACTION_START_PODCAST);
                loadStations(ACTION_ACTIVITY_START);

            }
        }
    }

    /**
     * Unlike process_recyclerview, it reloads the visible list from cache even when an adapter
     * exists. A layout change therefore gets a fresh adapter on the new manager.
     */
    private void process_recyclerview2() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        radio_or_podcast = mPrefs.getInt("radio_or_podcast", SHOW_RADIO);
        if (radio_or_podcast == SHOW_RADIO) {
            mRecyclerView.setVisibility(View.VISIBLE);
            pRecyclerView.setVisibility(View.GONE);
            loadStations(ACTION_ACTIVITY_START);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            pRecyclerView.setVisibility(View.VISIBLE);
            loadPodcasts(ACTION_START_PODCAST);
        }
    }

    /**
     * Cancelling running tasks before the stop keeps their onPostExecute from running afterwards,
     * since a cancelled AsyncTask calls onCancelled instead.
     */
    @Override
    protected void onStop() {
        cancelLoadStations();

        super.onStop();
    }

    /**
     * While STATE is 1 or 12, the saved filter, podcast scroll and mode are kept. In other states
     * they are reset, so the next launch starts on the unfiltered radio list at the top.
     */
    @Override
    public void onDestroy() {
        if (ijkPlayerRadioService.STATE != 1 && ijkPlayerRadioService.STATE != 12) {
            editor = mPrefs.edit();
            editor.putString("current_filter", "");
            editor.putInt("Podcast_visible_pos", 0);
            editor.putInt("radio_or_podcast", SHOW_RADIO);
            editor.apply();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        destroyed = true;

    }

    /**
     * Grid mode gets one more column in landscape: with a column_count of 3, portrait has 3 spans
     * and landscape 4. List mode stays at one column. process_recyclerview then loads whatever is
     * missing.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isGrid) {
            if (isLandscape) {
                mLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)) + 1);
                pLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)) + 1);
            } else {
                mLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)));
                pLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)));
            }
        } else {
            mLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, 1);
            pLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, 1);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        pRecyclerView.setLayoutManager(pLayoutManager);
        process_recyclerview();
    }

    /**
     * Toggles between grid and list, swaps the FAB icon, installs new managers on both lists,
     * saves "isGridView" and scrolls to three rows above the saved station. Unlike
     * ScrollToPositionRadio, currentlistposition itself takes the scrolled-to value here, so a
     * saved 10 becomes 7.
     */
    private void fabButtonClicked(View view) {
        if (isGrid) {
            isGrid = false;
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid));
            mLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, 1);
            mRecyclerView.setLayoutManager(mLayoutManager);
            pLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, 1);
            pRecyclerView.setLayoutManager(pLayoutManager);
            toolbar.setTitle(R.string.app_name);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("isGridView", false);
            editor.apply();
            if (mPrefs != null) {
                current_filter = mPrefs.getString("current_filter", "");
                current_playing = mPrefs.getString("current_playing", "");
                currentlistposition = mPrefs.getInt("currentlistposition", 0);
                currentlisthashcode = mPrefs.getInt("currentlisthashcode", 0);
                currentlistposition = Math.max(0, currentlistposition - 3);
                mRecyclerView.scrollToPosition(currentlistposition);
            }
        } else {
            isGrid = true;
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_list));
            mLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)));
            mRecyclerView.setLayoutManager(mLayoutManager);
            pLayoutManager = new GridLayoutManager(RadioActivityRecyclerView.this, Integer.parseInt(getString(R.string.column_count)));
            pRecyclerView.setLayoutManager(pLayoutManager);
            process_recyclerview2();
            toolbar.setTitle(R.string.app_name);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("isGridView", true);
            editor.apply();
            if (mPrefs != null) {
                current_filter = mPrefs.getString("current_filter", "");
                current_playing = mPrefs.getString("current_playing", "");
                currentlistposition = mPrefs.getInt("currentlistposition", 0);
                currentlisthashcode = mPrefs.getInt("currentlisthashcode", 0);
                currentlistposition = Math.max(0, currentlistposition - 3);
                mRecyclerView.scrollToPosition(currentlistposition);
            }
        }
        process_recyclerview2();

    }

    protected boolean isAlwaysExpanded() {
        return false;
    }

    /**
     * Hides the switch action for the list already shown and keeps the menu, which
     * onOptionsItemSelected reuses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        if (radio_or_podcast == SHOW_PODCAST) {
            menu.findItem(R.id.action_podcast).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.action_podcast).setVisible(false);
        } else {
            menu.findItem(R.id.action_radio).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.action_radio).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, wires the search view to this activity, and sets the sound-overlap and
     * headphone checkboxes from saved preferences.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        searchMenuItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setOnQueryTextListener(this);
        MenuItem item = menu.findItem(R.id.action_sound_overlap);

        if (mPrefs != null) {
            boolean sound_overlap = mPrefs.getBoolean("sound_overlap", false);
            item.setChecked(sound_overlap);
            menu.findItem(R.id.action_headphone_disconnect).setChecked(mPrefs.getBoolean("headphone_detect", false));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so unmatched ids are also reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Switching to radio reloads the station list from cache and clears the saved filter.
            // The podcast list is made INVISIBLE here, not GONE.
            case R.id.action_radio:
                loadStations(ACTION_ACTIVITY_START);
                pRecyclerView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                toolbar.setTitle(R.string.app_name);
                editor = mPrefs.edit();
                editor.putString("current_filter", "");
                editor.putInt("radio_or_podcast", SHOW_RADIO);
                editor.commit();
                radio_or_podcast = SHOW_RADIO;
                invalidateOptionsMenu();
                break;
            // Shows podcasts, loading them from cache or downloading when no cache exists, and
            // records the mode so process_recyclerview can restore it.
            case R.id.action_podcast:
                getMenuInflater().inflate(R.menu.main, menu);
                toolbar.setTitle("Podcast");
                mRecyclerView.setVisibility(View.GONE);
                loadPodcasts(ACTION_START_PODCAST);
                pRecyclerView.setVisibility(View.VISIBLE);
                editor = mPrefs.edit();
                editor.putInt("radio_or_podcast", SHOW_PODCAST);
                editor.apply();
                radio_or_podcast = SHOW_PODCAST;
                invalidateOptionsMenu();
                break;
            case R.id.action_sleep:
                // The sleep timer dialog opens only when the radio service STATE is 1; in any
                // other state a toast is shown.
                if (ijkPlayerRadioService.STATE != 1) {
                    Toast.makeText(this, R.string.sleeptimer_notstart, Toast.LENGTH_LONG).show();
                } else {
                    SleepTimerDialog timer = new SleepTimerDialog(this);
                    timer.show();
                }
                break;
            case R.id.action_stop:
                // Stops the radio service unless STATE is already 2, clears the saved playing
                // title and sets the previous pair to 0. Later failure paths then treat position 0
                // as the previous station.
                if (ijkPlayerRadioService.STATE != 2) {
                    ijkPlayerRadioService.stopService(getApplicationContext());
                    editor = mPrefs.edit();
                    editor.putString("current_playing", "");
                    editor.apply();
                    previouslistpos = 0;
                    previouslisthashcode = 0;
                }
                // Shows the rating prompt once the thresholds set up in onCreate are met. A height
                // of 0 hides the song bar.
                AppRate.showRateDialogIfMeetsConditions(RadioActivityRecyclerView.this);
                SongInfo.getLayoutParams().height = 0;

                break;
            case R.id.action_ascending:
                // The sort choice is stored separately for each list. Only "ascending" sorts
                // ascending; any other stored value sorts descending.
                if (radio_or_podcast == SHOW_PODCAST) {
                    editor = mPrefs.edit();
                    editor.putString("podcast_sorting", "ascending");
                    editor.apply();
                    // Reloads from cache so PodcastLoader applies the new sort.
                    loadPodcasts(ACTION_START_PODCAST);//reload Podcast
                } else {
                    editor = mPrefs.edit();
                    editor.putString("radio_sorting", "ascending");
                    editor.apply();
                    loadStations(ACTION_ACTIVITY_START);//reload Radio list from local
                }
                break;
            case R.id.action_descending:
                if (radio_or_podcast == SHOW_PODCAST) {
                    editor = mPrefs.edit();
                    editor.putString("podcast_sorting", "descending");
                    editor.apply();
                    loadPodcasts(ACTION_START_PODCAST);//reload Podcast
                } else {
                    editor = mPrefs.edit();
                    editor.putString("radio_sorting", "descending");
                    editor.apply();
                    loadStations(ACTION_ACTIVITY_START);//reload Radio list from local
                }
                break;
            case R.id.action_sound_overlap:
                // Flips the checkbox by hand and saves the new state, because a checkable menu
                // item does not toggle itself when clicked.
                if (item.isChecked()) {
                    item.setChecked(false);
                    editor = mPrefs.edit();
                    editor.putBoolean("sound_overlap", false);
                    editor.apply();
                } else {
                    item.setChecked(true);
                    editor = mPrefs.edit();
                    editor.putBoolean("sound_overlap", true);
                    editor.apply();
                }
                break;
            case R.id.action_headphone_disconnect:
                // Same toggle, for the "headphone_detect" preference.
                if (item.isChecked()) {
                    item.setChecked(false);
                    editor = mPrefs.edit();
                    editor.putBoolean("headphone_detect", false);
                    editor.apply();
                } else {
                    item.setChecked(true);
                    editor = mPrefs.edit();
                    editor.putBoolean("headphone_detect", true);
                    editor.apply();
                }
                break;
        }

        return true;
    }

    /**
     * Submitting hides the keyboard and filters the visible list. With no focused view it returns
     * false and does nothing else; an empty query applies no filter. The matching adapter must
     * already exist.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view == null) return false;
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        view.clearFocus();
        if (s.length() > 0) {
            if (radio_or_podcast == SHOW_RADIO) {
                mAdapter.getFilter().filter(s);
            } else {
                pAdapter.getFilter().filter(s);
            }
        }

        return true;
    }


    /**
     * Clearing the search text reloads the visible list from cache, which drops the filter by
     * building a new adapter. Typed characters do not filter until submit, and returning false
     * leaves the SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        if (TextUtils.isEmpty(s)) {
            if (radio_or_podcast == SHOW_RADIO) {
                if (mAdapter != null) {
                    loadStations(ACTION_ACTIVITY_START);
                }
            } else {
                if (pAdapter != null) {
                    loadPodcasts(ACTION_START_PODCAST);//reload from local
                }
            }
        }
        return false;
    }

    /**
     * Routes a drawer click by identifier in this order: actions 3001-3006, the podcast item 4001,
     * primary items 10-13, the state range 2000-2999, the category range 5000-5999, then any other
     * key in drawerDict. A filter call on an adapter that is still null throws
     * NullPointerException, which is caught and printed, so a click before loading only logs.
     * Returning false leaves the drawer library's default handling in place.
     */
    @Override
    public boolean onItemClick(View view, final int position, IDrawerItem item) {
        final String[] states = getResources().getStringArray(R.array.states);
        final String[] category = getResources().getStringArray(R.array.states);
        try {

            long n = item.getIdentifier();
            if (item.getIdentifier() == 3001) {
                startActivityForResult(new Intent(getApplicationContext(), addstation.class), BACK_FROM_ADDSTATION);
            } else if (item.getIdentifier() == 3002) {
                // The update action forces a download through StationLoader, keeping the old cache
                // as a fallback.
                loadStations(ACTION_UPDATE_LIST);
            } else if (item.getIdentifier() == 3003) {

                // The share text is formatted with the app name and the package name.
                String shareBody = getString(R.string.share, getString(R.string.app_name), getPackageName());

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                try {
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.menu_share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (item.getIdentifier() == 3004) {
                startActivity(new Intent(getApplicationContext(), removeads.class));
            } else if (item.getIdentifier() == 3005) {
                startActivity(new Intent(getApplicationContext(), about.class));
            } else if (item.getIdentifier() == 3006) {
                startActivityForResult(new Intent(getApplicationContext(), RadioRecordings.class), BACK_FROM_RECORDINGS);
            } else if (item.getIdentifier() == 4001) {
                toolbar.setTitle("Podcast");
                mRecyclerView.setVisibility(View.GONE);
                loadPodcasts(ACTION_START_PODCAST);
                pRecyclerView.setVisibility(View.VISIBLE);
                editor = mPrefs.edit();
                editor.putInt("radio_or_podcast", SHOW_PODCAST);
                editor.apply();
                radio_or_podcast = SHOW_PODCAST;
                invalidateOptionsMenu();
            } else if (item.getIdentifier() == 10) {
                // Items 10, 12 and 13 filter with category strings from resources and save that
                // filter; item 11 reloads the list with no filter.
                mAdapter.getFilter().filter(getString(R.string.cat_filter_fav_stations));
                toolbar.setTitle(R.string.drawer_item_fav_station);
                pRecyclerView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                editor = mPrefs.edit();
                editor.putString("current_filter", getString(R.string.cat_filter_fav_stations));
                editor.putInt("radio_or_podcast", SHOW_RADIO);
                editor.apply();
                radio_or_podcast = SHOW_RADIO;
                invalidateOptionsMenu();
            } else if (item.getIdentifier() == 11) {
                loadStations(ACTION_ACTIVITY_START);
                pRecyclerView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                toolbar.setTitle(R.string.app_name);
                editor = mPrefs.edit();
                editor.putString("current_filter", "");
                editor.putInt("radio_or_podcast", SHOW_RADIO);
                editor.commit();
                radio_or_podcast = SHOW_RADIO;
                invalidateOptionsMenu();
            } else if (item.getIdentifier() == 12) {
                mAdapter.getFilter().filter(getString(R.string.cat_filter_radio_stations));
                toolbar.setTitle(R.string.drawer_item_radio_station);
                pRecyclerView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                editor = mPrefs.edit();
                editor.putString("current_filter", getString(R.string.cat_filter_radio_stations));
                editor.putInt("radio_or_podcast", SHOW_RADIO);
                editor.commit();
                radio_or_podcast = SHOW_RADIO;
            } else if (item.getIdentifier() == 13) {
                mAdapter.getFilter().filter(getString(R.string.cat_filter_tv_stations));
                pRecyclerView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                toolbar.setTitle(R.string.drawer_item_tv_station);
                editor = mPrefs.edit();
                editor.putString("current_filter", getString(R.string.cat_filter_tv_stations));
                editor.putInt("radio_or_podcast", SHOW_RADIO);
                editor.commit();
                radio_or_podcast = SHOW_RADIO;
            } else if ((drawerDict.get(n) != null) && ((n <= 2999) && (n >= 2000))) {

                // A state's display name doubles as the filter text, the toolbar title and the
                // saved filter.
                toolbar.setTitle(drawerDict.get(n));
                pRecyclerView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mAdapter.getFilter().filter(drawerDict.get(n));
                editor = mPrefs.edit();
                editor.putString("current_filter", drawerDict.get(n));
                editor.putInt("radio_or_podcast", SHOW_RADIO);
                editor.commit();
                radio_or_podcast = SHOW_RADIO;
                invalidateOptionsMenu();

            } else if ((drawerDict.get(n) != null) && (n >= 5000) && (n <= 5999)) {

                // Categories filter the podcast adapter, which must already be loaded; the title
                // is the fixed text "Podcast".
                toolbar.setTitle("Podcast");
                mRecyclerView.setVisibility(View.GONE);
                pRecyclerView.setVisibility(View.VISIBLE);
                pAdapter.getFilter().filter(drawerDict.get(n));
                editor = mPrefs.edit();
                editor.putString("current_filter", drawerDict.get(n));
                editor.putInt("radio_or_podcast", SHOW_PODCAST);
                editor.commit();
                radio_or_podcast = SHOW_PODCAST;
                invalidateOptionsMenu();

            } else if (drawerDict.get(n) != null) {
                // Remaining keys that have a name, such as primary items from 14 up, filter the
                // station list by that name. A key with no name in drawerDict falls through and
                // nothing happens.
                mRecyclerView.setVisibility(View.VISIBLE);
                pRecyclerView.setVisibility(View.GONE);
                mAdapter.getFilter().filter(drawerDict.get(n));
                toolbar.setTitle(drawerDict.get(n));
                editor = mPrefs.edit();
                editor.putString("current_filter", drawerDict.get(n));
                editor.putInt("radio_or_podcast", SHOW_RADIO);
                editor.commit();
                radio_or_podcast = SHOW_RADIO;
                invalidateOptionsMenu();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the weather views in the drawer header on every open. Fresh data is fetched when
     * shouldUpdate reports the data as stale and a network is connected; otherwise the cached JSON
     * is parsed again.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        todayTemperature = drawerView.findViewById(R.id.todayTemperature);
        todayDescription = drawerView.findViewById(R.id.todayDescription);
        todayWind = drawerView.findViewById(R.id.todayWind);
        todayMinMax = drawerView.findViewById(R.id.todayTempRange);
        todayHumidity = drawerView.findViewById(R.id.todayHumidity);
        todaySunrise = drawerView.findViewById(R.id.todaySunrise);
        todaySunset = drawerView.findViewById(R.id.todaySunset);
        lastUpdate = drawerView.findViewById(R.id.lastUpdate);
        todayIcon = drawerView.findViewById(R.id.todayIcon);
        weatherFont = Typeface.createFromAsset(getAssets(), "fonts/weather.ttf");
        todayLocation = drawerView.findViewById(R.id.todayLocation);
        if (todayIcon != null) {
            todayIcon.setTypeface(weatherFont);
        }
        refreshIcon = drawerView.findViewById(R.id.refreshIcon);
        drawerLayout = drawerView.findViewById(R.id.drawerLayout);

        if (refreshIcon != null) {
            refreshIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchCities();
                }
            });
        }

        if (shouldUpdate() && isNetworkAvailable()) {
            // The fetch runs asynchronously, so updateTodayWeatherUI draws whatever todayWeather
            // holds at this moment. TodayWeatherTask.updateMainUI calls the same method again
            // along with the last-update label. If no country has been parsed yet, the draw falls
            // back to preloadWeather.
            getTodayWeather();
            updateTodayWeatherUI();
        } else {
            preloadWeather();
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        destroyed = true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * Makes a new StationLoader for each call, because an AsyncTask runs once. An earlier loader
     * is not cancelled, but execute queues both on the serial executor, so the loader started last
     * finishes last and its adapter stays on screen.
     */
    private void loadStations(int action) {

        stationLoader = new StationLoader();
        stationLoader.execute(action);
    }

    /**
     * Makes a new PodcastLoader on the same serial executor as StationLoader, so loads run in the
     * order they were called.
     */
    private void loadPodcasts(int action) {
        podcastLoader = new PodcastLoader();
        podcastLoader.execute(action);

    }

    /**
     * Appends a new own station built from the given values and rewrites the own file.
     * getOwnStations reads mAdapter, so the station list must already be loaded.
     */
    public void addOwnStation(String name, String url, String country, String bitrate, String img, String player) {
        List<StationModel> Liststations = getOwnStations();

        // The ID is the negated sum of a random int and the current millisecond within the second,
        // stored as text; for example, 12345 and 678 give "-13023". The sum is computed as a long,
        // so it cannot overflow, and since the random part can be negative the ID's sign varies.
        // Adding it to OwnList lets isOwn recognise the station.
        String ID = String.valueOf(-1L * ((new Random().nextInt() + (System.currentTimeMillis() % 1000L))));
        StationModel newstation = new StationModel(ID, name, url, img, bitrate, "country", country, player);
        OwnList.add(ID);
        Liststations.add(newstation);

        saveOwnStations(Liststations);

    }

    /**
     * Only the name and url come from the arguments; id, image, bitrate, type and player are
     * copied from oldstation. indexOf must find oldstation in the list rebuilt from the adapter;
     * if it returns -1, set throws IndexOutOfBoundsException.
     */
    public void editOwnStation(StationModel oldstation, String name, String url, String bitrate, String player) {
        List<StationModel> Liststations = getOwnStations();

        StationModel newstation = new StationModel(oldstation.getId(), name, url, oldstation.getImg(), oldstation.getBitrate(), "country", oldstation.getType(), oldstation.getPlayer());

        Liststations.set(Liststations.indexOf(oldstation), newstation);

        saveOwnStations(Liststations);

    }


    /**
     * Collects the stations marked in OwnList from the adapter's full list, including those a
     * filter hides, so mAdapter must exist.
     */
    public List<StationModel> getOwnStations() {

        List<StationModel> ownstations = new ArrayList<StationModel>();

        Iterator<StationModel> it = mAdapter.values.iterator();
        while (it.hasNext()) {
            StationModel s = it.next();
            if (OwnList.isOwn(s.getId())) {
                ownstations.add(s);
            }
        }

        return ownstations;
    }

    /**
     * Writes before returning and replaces the whole own5.object file, so the reload that follows
     * reads the new file (StationLoader deletes an own file it can't read). An empty list leaves
     * an empty list on disk.
     */
    public void saveOwnStations(final List<StationModel> ownstations) {
        // run() executes the body on the calling thread, which is what makes the write finish
        // before the method returns. The list and its elements must be serializable; any failure
        // is printed and swallowed.
        Thread thread = new Thread() {
            @Override
            public void run() {
                File localjsonfile;
                try {
                    localjsonfile = new File(getFilesDir(), SELIALIZE_TO_OWNFILE);

                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(localjsonfile));
                        oos.writeObject(ownstations);
                        oos.flush();
                        oos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.run();
    }

    /**
     * Cancels a task only while it is RUNNING; a task still PENDING in the executor queue keeps
     * its turn. podcastLoader is not part of this.
     */
    private void cancelLoadStations() {
        if (stationLoader != null)
            if (stationLoader.getStatus() == AsyncTask.Status.RUNNING) {
                stationLoader.cancel(true);
            }
        if (jcheckloader != null)
            if (jcheckloader.getStatus() == AsyncTask.Status.RUNNING) {
                jcheckloader.cancel(true);
            }
        if (determinactiontask != null)
            if (determinactiontask.getStatus() == AsyncTask.Status.RUNNING) {
                determinactiontask.cancel(true);
            }
        if (jparseurltask != null)
            if (jparseurltask.getStatus() == AsyncTask.Status.RUNNING) {
                jparseurltask.cancel(true);
            }
        if (jparseasxtask != null)
            if (jparseasxtask.getStatus() == AsyncTask.Status.RUNNING) {
                jparseasxtask.cancel(true);
            }

    }


    /**
     * Installed as the service's stateChangeListener in onResume. The body is posted to the UI
     * thread because adapter notifications must run there. When STATE is 2 the whole list is
     * redrawn; otherwise only the previous and current rows are.
     */
    private Runnable onStateChangeListener = new Runnable() {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && ijkPlayerRadioService.STATE != 2) {
                        mAdapter.notifyItemChanged(previouslistpos);
                        mAdapter.notifyItemChanged(currentlistposition);
                    } else if (mAdapter != null && ijkPlayerRadioService.STATE == 2) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Shows the server's "radiomsg" text or the default message, starts a station download, and
     * clears both the update flag and "updateradiolater". JsonCheckLoader calls it when the
     * fetched station version is newer.
     */
    private void updateradiolist() {

        SharedPreferences.Editor editor = mPrefs.edit();
        RadioUtils.toastlong(this, mPrefs.getString("radiomsg", getString(R.string.updateradiomsg)));
        loadStations(ACTION_UPDATE_LIST);//reload Radio list online from auto check
        editor.putBoolean(getString(R.string.updateradio), false);
        editor.putBoolean("com.talbevo.jpradio.updateradiolater", false);
        editor.apply();
    }

    /**
     * Podcast counterpart: shows "podcastmsg", downloads the podcast list and clears the podcast
     * update flags.
     */
    private void updatepodcastlist() {

        SharedPreferences.Editor editor = mPrefs.edit();
        RadioUtils.toastlong(this, mPrefs.getString("podcastmsg", getString(R.string.updatepodcastmsg)));
        loadPodcasts(ACTION_UPDATE_PODCAST);//reload Podcast online from auto check
        editor.putBoolean(getString(R.string.updatepodcast), false);
        editor.putBoolean("com.talbevo.jpradio.updatepodcastlater", false);
        editor.apply();
    }

    /**
     * After a 3000 ms delay, asks whether to download the station list now. Yes downloads and
     * clears both flags; No keeps "updateradio" true, sets "updateradiolater" and loads from
     * cache. The dialog cannot be cancelled, so one of the buttons must be pressed.
     */
    private void checkupdateradioavailable() {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    new MaterialDialog.Builder(RadioActivityRecyclerView.this)
                            .title(R.string.dialog_update_title)
                            .content(R.string.dialog_update_content)
                            .positiveText(R.string.dialog_update_agree)
                            .negativeText(R.string.dialog_update_disagree)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    loadStations(ACTION_UPDATE_LIST);//reload Radio list online
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putBoolean(getString(R.string.updateradio), false);
                                    editor.putBoolean("com.talbevo.jpradio.updateradiolater", false);
                                    editor.apply();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putBoolean("com.talbevo.jpradio.updateradiolater", true);
                                    editor.putBoolean(getString(R.string.updateradio), true);
                                    editor.apply();
                                    loadStations(ACTION_ACTIVITY_START);//reload Radio list from local
                                    RadioUtils.toastlong(RadioActivityRecyclerView.this, getString(R.string.msg_update_later));
                                }
                            })
                            .show().setCancelable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    /**
     * Same delayed prompt for the podcast list, with ACTION_UPDATE_PODCAST for Yes and the cached
     * list for No.
     */
    private void checkupdatepodcastavailable() {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    new MaterialDialog.Builder(RadioActivityRecyclerView.this)
                            .title(R.string.dialog_update_title)
                            .content(R.string.dialog_update_podcast_content)
                            .positiveText(R.string.dialog_update_agree)
                            .negativeText(R.string.dialog_update_disagree)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    loadPodcasts(ACTION_UPDATE_PODCAST);//reload Podcast list online
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putBoolean(getString(R.string.updatepodcast), false);
                                    editor.putBoolean("com.talbevo.jpradio.updatepodcastlater", false);
                                    editor.apply();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putBoolean("com.talbevo.jpradio.updatepodcastlater", true);
                                    editor.putBoolean(getString(R.string.updatepodcast), true);
                                    editor.apply();
                                    loadPodcasts(ACTION_START_PODCAST);//reload Podcast list from local
                                    RadioUtils.toastlong(RadioActivityRecyclerView.this, getString(R.string.msg_update_later));
                                }
                            })
                            .show().setCancelable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    /**
     * Created in onCreate. onCreate also sets adsAllowed from the date comparison, replacing the
     * initial true.
     */
    private InterstitialAd interstitialAd;
    private boolean adsAllowed = true;

    /**
     * Debounces clicks: onClicked runs only when more than THRESHOLD_MILLIS (1000 ms) have passed
     * since the previous click. lastClickMillis is updated on every click, even a rejected one, so
     * quick taps keep pushing the window back; taps at 0, 600 and 1400 ms run only the first,
     * since 1400 - 600 = 800.
     */
    public abstract class SingleClickListener implements View.OnClickListener {

        private static final long THRESHOLD_MILLIS = 1000L;
        private long lastClickMillis;

        public abstract void onClicked(View v);

        @Override
        public void onClick(final View v) {
            long now = SystemClock.elapsedRealtime();
            if (now - this.lastClickMillis > THRESHOLD_MILLIS) {
                this.onClicked(v);
            }
            this.lastClickMillis = now;
        }
    }

    /**
     * Dispatches the local broadcasts that onCreate registered, by action.
     */
    private void handleMessage(Context context, Intent intent) {
        // Get extra data included in the Intent
        Bundle bundle = intent.getExtras();
        if (intent.getAction().equals("com.talbevo.jpradio.RadioActivity.NOTIF_STOP")) {
            // NOTIF_STOP hides the song bar by giving it a height of 0.
            SongInfo.getLayoutParams().height = 0;
        } else if (intent.getAction().equals("com.talbevo.jpradio.RadioActivity.NOTIF_START")) {
            //Check if there is ad inserting in
            int play = 0;
            Random rand = new Random();
            // target is uniform over 0 to 100 inclusive, 101 values. The strategy below decides
            // whether this stream start shows an interstitial.
            int target = rand.nextInt(101);
            switch (strategy) {
                // Strategy 1 uses no chance. With modx 3 it fires when hitcount is 3, 6, 9 and so
                // on, because hitcount rises by one per start.
                case 1:
                    if (hitcount % modx == 0) {
                        play = 1;
                    }
                    break;

                // Strategy 2 needs target at most randomplay and divisible by modx. With
                // randomplay 50 and modx 3, a target of 30 fires, while 31 or 60 does not.
                case 2:
                    if (target <= randomplay) {
                        if (target % modx == 0) {
                            play = 1;
                        }
                    }
                    break;

                // Strategy 3 fires as strategy 2 does, or on any target divisible by mody. With
                // mody 5, a target of 85 fires even above a randomplay of 50.
                case 3:
                    if ((target <= randomplay && target % modx == 0) || target % mody == 0) {
                        play = 1;
                    }
                    break;
                // Strategy 4 combines the chance gate target <= randomplay with strategy 1's
                // hitcount cycle.
                case 4:
                    if (target <= randomplay) {
                        if (hitcount % modx == 0) {
                            play = 1;
                        }
                    }
                    break;
                // Strategy 5 is plain chance: a randomplay of 50 lets 51 of the 101 values
                // through.
                case 5:
                    if (target <= randomplay) {
                        play = 1;
                    }
                    break;
                // Strategy 6 fires when target is divisible by modx or mody. With 3 and 5 that is
                // 34 + 21 - 7 = 48 of the 101 values, 0 included.
                case 6:
                    if (target % modx == 0 || target % mody == 0) {
                        play = 1;
                    }
                    break;

                // Any other strategy value shows no ad.
                default:
                    break;
            }

            // A loaded ad is shown, then a new one is requested for a later start. isLoaded is
            // false while that request is in flight, so a start in that time passes without an ad.
            if (play != 0 && adsAllowed) {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
                AdRequest request = new AdRequest.Builder()
                        .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                        .build();
                if (adsAllowed) {
                    interstitialAd.loadAd(request);
                }
            }
            // Counted on every start, whether or not an ad showed. JParseUrl2, onActivityResult
            // and the video branch of JParsekissradio also raise it.
            hitcount++;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else if (intent.getAction().equals("com.talbevo.jpradio.RadioActivity.SLEEPTIMER")) {
            // SLEEPTIMER carries the remaining time under the TIMER extra, 0 when missing; only
            // the current row is redrawn to show it.
            remaining_sleeptime = bundle.getInt("com.talbevo.jpradio.RadioActivity.TIMER", 0);
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(currentlistposition);
            }

        } else if (intent.getAction().equals("com.talbevo.jpradio.RadioActivity.NOTIF_ERROR")) {
            // An error broadcast redraws the current row. The station text read from the extras is
            // not displayed here.
            String msg = bundle.getString("com.talbevo.jpradio.RadioActivity.NOTIF_STATION", "");
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(currentlistposition);
            }

        } else if (intent.getAction().equals("com.talbevo.jpradio.RadioActivity.NOTIF_ERROR_STOP")) {

            String msg = bundle.getString("com.talbevo.jpradio.RadioActivity.NOTIF_STATION", "");
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(currentlistposition);
            }

            // Network state summary
            TelephonyManager telephonyManager = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Builds a summary string from the network type name, then "Mobile_" with the mobile
            // state and operator code, then "WiFi_" with the Wi-Fi state.
            String networktype = RadioUtils.mapNetworkTypeToName(telephonyManager.getNetworkType());
            ConnectivityManager cm = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A device without mobile data (or Wi-Fi) has no NetworkInfo for it.
            NetworkInfo mobileinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State mobilestate = mobileinfo == null ? NetworkInfo.State.UNKNOWN : mobileinfo.getState();
            NetworkInfo.State wifistate = wifiinfo == null ? NetworkInfo.State.UNKNOWN : wifiinfo.getState();
            String ts = networktype + "_" + "Mobile_" + mobilestate.toString() + "_" + telephonyManager.getNetworkOperator();
            ts = ts + "_" + "WiFi_" + wifistate.toString();

        }

    }

    /**
     * Registered in onCreate and removed in onDestroy. LocalBroadcastManager delivers on the main
     * thread, so handleMessage can change views directly.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMessage(context, intent);
        }
    };

    /**
     * Request code 1 returns when the video player closes. An interstitial may show when target <=
     * randomplay and hitcount is a multiple of modx; for example, randomplay 50, target 20,
     * hitcount 6 and modx 3 qualify.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Random rand = new Random();
                int target = rand.nextInt(101);
                if (target <= randomplay && hitcount % modx == 0 && adsAllowed) {
                    if (interstitialAd != null) {
                        if (interstitialAd.isLoaded() && adsAllowed) {
                            interstitialAd.show();
                        }
                    }
                    if (interstitialAd != null) {
                        if (adsAllowed) {
                            interstitialAd.loadAd(request);
                        }
                    }
                }
            }
            // hitcount rises on every return with code 1, whatever the result code.
            hitcount++;
            // The video player has closed and the radio was stopped before it, so no row is
            // connecting or playing. mMessageReceiver stays registered from onCreate to onDestroy.
            ijkPlayerRadioService.STATE = 2;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == BACK_FROM_ADDSTATION) {
            if (resultCode == RESULT_OK) {
                loadStations(ACTION_ACTIVITY_START);
            } else if (resultCode == RESULT_BACKPRESSED) {
                loadStations(ACTION_ACTIVITY_START);
            }
        }
    }

    /**
     * Each id taken from mId gets its own MetadataLoader, built from the "uri" argument.
     */
    @Override
    public MetadataLoader onCreateLoader(int id, Bundle args) {
        return new MetadataLoader(this, args);
    }

    /**
     * Builds the song text from artist, title and ICY metadata entries. With artist "A" and title
     * "B" the text becomes "A", a tab, then "B". The ICY text is cut by RadioUtils.getIcySong
     * between "'" and ";" and appended the same way. The bar and "metadatastatus" are updated
     * inside the loop, so the pass for the last entry decides them.
     */
    @Override
    public void onLoadFinished(Loader<List<Metadata>> loader, List<Metadata> metadata) {
        // An empty result only stores false for "metadatastatus"; the bar keeps its current
        // height.
        if (metadata.size() == 0) {
            Log.i("Metadata", "No metadata");
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(getString(R.string.metadatastatus), false);
            editor.commit();
        } else {
            metastring = "";
            for (int i = 0; i < metadata.size(); i++) {
                // An "artist" entry replaces the text gathered so far, so a title listed before
                // the artist is lost.
                if (metadata.get(i).getKey().equals("artist")) {
                    metastring = metadata.get(i).getValue().toString();
                }
                if (metadata.get(i).getKey().equals("title")) {
                    if (metastring.isEmpty()) {
                        metastring = metadata.get(i).getValue().toString();
                    } else {
                        metastring = metastring + "\t" + metadata.get(i).getValue().toString();
                    }
                }

                if (metadata.get(i).getKey().equals("icy_metadata")) {
                    String icymetastring = metadata.get(i).getValue().toString();
                    if (metastring.isEmpty()) {
                        metastring = RadioUtils.getIcySong(icymetastring, "'", ";");
                    } else {
                        metastring = metastring + "\t" + RadioUtils.getIcySong(icymetastring, "'", ";");
                    }
                }

                if (!metastring.isEmpty()) {
                    // A height of 80 shows the bar and 0 hides it; setSelected(true) lets a
                    // marquee-ellipsized TextView scroll.
                    SongInfo.getLayoutParams().height = 80;
                    SongInfo.setText(metastring);
                    SongInfo.setTypeface(typeLight);
                    SongInfo.setSelected(true);

                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean(getString(R.string.metadatastatus), true);
                    editor.commit();
                } else {
                    SongInfo.getLayoutParams().height = 0;
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean(getString(R.string.metadatastatus), false);
                    editor.commit();
                }
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<List<Metadata>> loader) {
    }

    /**
     * Stores and returns the same millisecond timestamp under "lastUpdate", which shouldUpdate and
     * updateLastUpdateTime read.
     */
    public static long saveLastUpdateTime(final SharedPreferences prefs) {
        final Calendar c = Calendar.getInstance();
        prefs.edit().putLong("lastUpdate", c.getTimeInMillis()).apply();
        return c.getTimeInMillis();
    }

    /**
     * Initialize mappings of measure unit names copied from settings file to resources with strings
     * displayed in the application.
     */
    public static void initMappings() {
        // Runs once per process; later calls return at once because the maps are static.
        if (mappingsInitialised) {
            return;
        }
        mappingsInitialised = true;
        speedUnits.put("m/s", R.string.speed_unit_mps);
        speedUnits.put("kph", R.string.speed_unit_kph);
        speedUnits.put("mph", R.string.speed_unit_mph);
        speedUnits.put("kn", R.string.speed_unit_kn);
        pressUnits.put("hPa", R.string.pressure_unit_hpa);
        pressUnits.put("kPa", R.string.pressure_unit_kpa);
        pressUnits.put("mm Hg", R.string.pressure_unit_mmhg);
    }

    /**
     * Parses the last cached weather response again, if there is one, on the thread-pool executor,
     * handing TodayWeatherTask the marker "cachedResponse" together with the data. Nothing happens
     * while no response has been cached.
     */
    private void preloadWeather() {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        // load current weather
        String data = p.getString("lastToday", "");
        if (!data.isEmpty()) {
            // asynchronous processing, to initialize the todayWeather object
            new TodayWeatherTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "cachedResponse", data);

        }

        p.getString("lastLongterm", "");
    }

    /**
     * Fills todayWeather from a current-weather JSON response. A "cod" of 404 gives
     * CITY_NOT_FOUND. A missing "name", "coord", "main", "weather" or "wind" throws JSONException
     * and gives JSON_EXCEPTION, while "sys", "deg", "rain" and "snow" are optional. Fields set
     * before a failure stay in todayWeather, and the raw text is cached as "lastToday" only at the
     * end of a full parse.
     */
    private ParseResult parseTodayJson(final String data) {
        try {
            JSONObject json = new JSONObject(data);
            if ("404".equals(json.optString("cod"))) {
                return ParseResult.CITY_NOT_FOUND;
            } else {
                JSONObject sys = null;
                JSONObject coord = null;
                String city = json.getString("name");
                String country = "";
                sys = json.optJSONObject("sys");
                if (sys != null) {
                    country = sys.getString("country");
                    todayWeather.setSunrise(sys.getString("sunrise"));
                    todayWeather.setSunset(sys.getString("sunset"));
                }
                todayWeather.setCity(city);
                todayWeather.setCountry(country);
                // The coordinates are saved as float preferences "latitude" and "longitude" with a
                // synchronous commit.
                coord = json.getJSONObject("coord");
                if (coord != null) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putFloat("latitude", (float) coord.getDouble("lat"))
                            .putFloat("longitude", (float) coord.getDouble("lon"))
                            .commit();
                }
                JSONObject jsonMain = json.getJSONObject("main");
                todayWeather.setTemperature(jsonMain.getString("temp"));
                todayWeather.setTempMin(jsonMain.getString("temp_min"));
                todayWeather.setTempMax(jsonMain.getString("temp_max"));
                JSONObject details = json.getJSONArray("weather").getJSONObject(0);
                todayWeather.setDescription(details.getString("description"));
                JSONObject jsonWind = json.getJSONObject("wind");
                todayWeather.setWind(jsonWind.getString("speed"));
                if (jsonWind.has("deg")) {
                    final double deg = jsonWind.getDouble("deg");
                    todayWeather.setWindDirectionDegree(deg);
                } else {
                    Log.e("parseTodayJson", "No wind direction available");
                    todayWeather.setWindDirectionDegree(null);
                }
                todayWeather.setPressure(jsonMain.getString("pressure"));
                todayWeather.setHumidity(jsonMain.getString("humidity"));

                // Rain, or snow when there is no rain, defaults to "0".
                String rainString = "0";
                JSONObject jsonRain =  json.optJSONObject("rain");
                if (jsonRain != null){
                    rainString = getRainString(jsonRain);
                }else {
                    jsonRain =  json.optJSONObject("snow");
                    if (jsonRain != null){
                        rainString = getRainString(jsonRain);
                    }
                }
                todayWeather.setRain(rainString);
                // The weather id is parsed as an int. setWeatherIcon groups it by the hundreds
                // digit and uses the current hour to choose day or night for 800.
                String idString = json.getJSONArray("weather").getJSONObject(0).getString("id");
                todayWeather.setId(idString);
                todayWeather.setIcon(setWeatherIcon(Integer.parseInt(idString), Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
                //cache data
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("lastToday", data);
                edit.commit();
            }
        } catch (JSONException ex) {
            Log.e("JSONException Data", data);
            ex.printStackTrace();
            return ParseResult.JSON_EXCEPTION;
        }
        return ParseResult.OK;
    }

    /**
     * Prefers the "3h" amount, falls back to "1h", and returns "0" when neither exists; "fail"
     * only marks a missing "3h". For example, {"1h":0.5} gives "0.5".
     */
    public static String getRainString(JSONObject rainObj) {
        String rain = "0";
        if (rainObj != null) {
            rain = rainObj.optString("3h", "fail");
            if( "fail".equals(rain) ) {
                rain = rainObj.optString("1h", "0");
            }
        }
        return rain;
    }

    /**
     * Maps the id by its hundreds digit: 2xx thunder, 3xx drizzle, 5xx rain, 6xx snow, 7xx fog and
     * 8xx clouds. Exactly 800 is sunny from 07:00 to 19:59 and clear night otherwise. For example,
     * 502 / 100 = 5 gives rainy and 801 gives cloudy; other groups leave the icon empty.
     */
    private String setWeatherIcon(int actualId, int hourOfDay) {
        int id = actualId / 100;
        String icon = "";
        if (actualId == 800) {
            if (hourOfDay >= 7 && hourOfDay < 20) {
                icon = this.getString(R.string.weather_sunny);
            } else {
                icon = this.getString(R.string.weather_clear_night);
            }
        } else {
            switch (id) {
                case 2:
                    icon = this.getString(R.string.weather_thunder);
                    break;
                case 3:
                    icon = this.getString(R.string.weather_drizzle);
                    break;
                case 7:
                    icon = this.getString(R.string.weather_foggy);
                    break;
                case 8:
                    icon = this.getString(R.string.weather_cloudy);
                    break;
                case 6:
                    icon = this.getString(R.string.weather_snowy);
                    break;
                case 5:
                    icon = this.getString(R.string.weather_rainy);
                    break;
            }
        }
        return icon;
    }

    /**
     * Draws today's weather into the drawer views bound in onDrawerOpened. An empty country, or a
     * getter that throws because nothing was parsed, sends it to preloadWeather instead.
     * Temperatures pass through UnitConvertor and are rounded when "temperatureInteger" is set.
     */
    private void updateTodayWeatherUI() {
        try {
            if (todayWeather.getCountry().isEmpty()) {
                preloadWeather();
                return;
            }
        } catch (Exception e) {
            preloadWeather();
            return;
        }
        String city = todayWeather.getCity();
        String country = todayWeather.getCountry();
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());


        todayLocation.setText(city + (country.isEmpty() ? "" : ", " + country));
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // CurrentTemp
        float temp_value;
        temp_value = UnitConvertor.convertTemperature(Float.parseFloat(todayWeather.getTemperature()), pref);
        if (pref.getBoolean("temperatureInteger", false)) {
            temp_value = Math.round(temp_value);
        }
        // TempMin
        float temp_min_value;
        temp_min_value = UnitConvertor.convertTemperature(Float.parseFloat(todayWeather.getTempMin()), pref);

        if (pref.getBoolean("temperatureInteger", false)) {
            temp_min_value = Math.round(temp_min_value);
        }
        // TempMax
        float temp_max_value;
        temp_max_value = UnitConvertor.convertTemperature(Float.parseFloat(todayWeather.getTempMax()), pref);
        if (pref.getBoolean("temperatureInteger", false)) {
            temp_max_value = Math.round(temp_max_value);
        }

        // RainString
        String rainString = UnitConvertor.getRainString(Double.parseDouble(todayWeather.getRain()), pref);
        // Wind
        double windvalue = 0;
        // Wind text that does not parse leaves windvalue at 0.
        try {
            windvalue = Double.parseDouble(todayWeather.getWind());
        } catch (Exception e) {
            e.printStackTrace();
        }
        double wind_value = UnitConvertor.convertWind(windvalue, pref);
        // Pressure
        UnitConvertor.convertPressure((float) Double.parseDouble(todayWeather.getPressure()), pref);


        // The "0.#" format keeps at most one decimal and drops a zero one: 21.46 becomes "21.5"
        // and 21.0 becomes "21". The unit text is the "unit" preference, which defaults to the
        // Celsius sign.
        todayTemperature.setText(new DecimalFormat("0.#").format(temp_value) + " " + pref.getString("unit", "\u00b0C"));
        todayMinMax.setText("Range: " + new DecimalFormat("0.#").format(temp_min_value) + pref.getString("unit", "\u00b0C") + "/" + new DecimalFormat("0.#").format(temp_max_value) + pref.getString("unit", "\u00b0C"));
        // Capitalises the first letter and appends the rain text, so "light rain" becomes "Light
        // rain" followed by rainString. An empty description makes substring(0, 1) throw.
        todayDescription.setText(todayWeather.getDescription().substring(0, 1).toUpperCase() + todayWeather.getDescription().substring(1) + rainString);

        // With "bft" the wind shows as a Beaufort name taken from the integer part of the
        // converted speed, so 4.9 becomes 4. Other units show one decimal and the localized unit
        // name. The direction is appended only when todayWeather has one.
        if (pref.getString("speedUnit", "m/s").equals("bft")) {
            todayWind.setText(getString(R.string.wind) + ": " + UnitConvertor.getBeaufortName((int) wind_value) + (todayWeather.isWindDirectionAvailable() ? " " + getWindDirectionString(pref, this, todayWeather) : ""));
        } else {
            todayWind.setText(getString(R.string.wind) + ": " + new DecimalFormat("0.0").format(wind_value) + " " + localize(pref, "speedUnit", "m/s") + (todayWeather.isWindDirectionAvailable() ? " " + getWindDirectionString(pref, this, todayWeather) : ""));
        }
        todayHumidity.setText(getString(R.string.humidity) + ": " + todayWeather.getHumidity() + " " + "%");

        todaySunrise.setText(getString(R.string.sunrise) + ": " + timeFormat.format(todayWeather.getSunrise()));
        todaySunset.setText(getString(R.string.sunset) + ": " + timeFormat.format(todayWeather.getSunset()));
        todayIcon.setText(todayWeather.getIcon());

        // The background colour comes from the final description text, matched case-sensitively:
        // "Broken clouds" gives gray, "Light rain" blue grey, anything else the default blue.
        String WeatherDesc = todayDescription.getText().toString();
        if (WeatherDesc.contains("clouds")) {
            drawerLayout.setBackgroundColor(getResources().getColor(R.color.Gray));
        } else if (WeatherDesc.contains("rain")) {
            drawerLayout.setBackgroundColor(getResources().getColor(R.color.md_blue_grey_300));
        } else {
            drawerLayout.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
        }

    }

    /**
     * Returns a direction only for a non-zero wind and a "windDirectionFormat" of "arrow" (through
     * getWindDirection(8)) or "abbr". Any other format, a zero wind or a parse failure returns "".
     */
    public static String getWindDirectionString(SharedPreferences prefs, Context context, Weather weather) {
        try {
            double wind = Double.parseDouble(weather.getWind());
            if (wind != 0) {
                String windDirectionFormat = prefs.getString("windDirectionFormat", null);
                if ("arrow".equals(windDirectionFormat)) {
                    return weather.getWindDirection(8).getArrow(context);
                } else if ("abbr".equals(windDirectionFormat)) {
                    return weather.getWindDirection().getLocalizedString(context);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private String localize(SharedPreferences prefs, String preference, String def) {
        return localize(prefs, this, preference, def);
    }

    /**
     * Reads a unit preference and returns its localized name for speed and pressure units.
     */
    public static String localize(SharedPreferences prefs, Context context, String preference, String def) {
        String value = prefs.getString(preference, def);
        if ("speedUnit".equals(preference)) {
            if (speedUnits.containsKey(value)) {
                value = context.getString(speedUnits.get(value));
            }
        } else if ("pressureUnit".equals(preference)) {
            if (pressUnits.containsKey(value)) {
                value = context.getString(pressUnits.get(value));
            }
        }
        return value;
    }

    private void updateLastUpdateTime() {
        updateLastUpdateTime(PreferenceManager.getDefaultSharedPreferences(this).getLong("lastUpdate", -1));
    }

    /**
     * A negative time, such as the -1 default when nothing was saved, clears the label.
     */
    private void updateLastUpdateTime(long time) {
        if (time < 0) {
            lastUpdate.setText("");
        } else {
            lastUpdate.setText(getString(R.string.last_update, formatTimeWithDayIfNotToday(this, time)));
        }
    }

    /**
     * Shows only the time when the timestamp falls on today's year and day of year; otherwise it
     * shows date and time in the device's formats.
     */
    public static String formatTimeWithDayIfNotToday(Context context, long time) {
        Calendar now = Calendar.getInstance();

        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);

        Date dateTime = new Date(time);
        String strTime = android.text.format.DateFormat.getTimeFormat(context).format(dateTime);

        if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            // Same day
            return strTime;
        } else {
            return android.text.format.DateFormat.getDateFormat(context).format(dateTime) + " " + strTime;
        }
    }

    /**
     * Starts a fresh TodayWeatherTask on the serial executor; updateMainUI redraws the panel when
     * it is done.
     */
    private void getTodayWeather() {
        new TodayWeatherTask(this, this).execute();
    }


    /**
     * True only when there is an active network and it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Refreshes when the city changed, when nothing has been stored yet ("lastUpdate" is -1), or
     * when more than 300000 ms have passed. A fetch 200000 ms ago with no city change gives false.
     */
    private boolean shouldUpdate() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        long lastUpdate = p.getLong("lastUpdate", -1);
        return p.getBoolean("cityChanged", false) ||
                lastUpdate < 0 ||
                Calendar.getInstance().getTimeInMillis() - lastUpdate > NO_UPDATE_REQUIRED_THRESHOLD;
    }


    /**
     * Saves the city, then fetches weather only when it differs from the previous one, whose
     * default is "Tokyo". The comparison is exact, so entering the same name saves without a
     * fetch, while "tokyo" counts as a change.
     */
    private void saveLocation(String cityName) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        recentCity =  p.getString("city", "Tokyo");
        SharedPreferences.Editor edit = p.edit();
        edit.putString("city", cityName);
        edit.commit();
        if (!recentCity.equals(cityName)) {
            getTodayWeather();
        }
    }

    /**
     * Offers to open the system location settings; Cancel just closes the dialog.
     */
    private void showLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_settings);
        builder.setMessage(R.string.location_settings_message);
        builder.setPositiveButton(R.string.location_settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Asks for a city in a one-line text field. An empty entry is ignored; any other text goes to
     * saveLocation.
     */
    private void searchCities() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.search_title));

        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setMaxLines(1);
        input.setSingleLine(true);
        LinearLayout li = new LinearLayout(this);
        li.setOrientation(LinearLayout.VERTICAL);
        li.addView(input);
        li.setPadding(32, 32, 32, 32);
        builder.setView(li);

        // Set up the buttons
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                if (!m_Text.isEmpty()) {
                    saveLocation(m_Text);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.show();
    }

    /**
     * Reads a city name from a weather response and stores it through saveLocation as "name,
     * country", for example "Osaka, JP", or the name alone when "sys" is missing. onPreExecute and
     * updateMainUI are empty, so nothing is drawn here.
     */
    class ProvideCityNameTask extends GenericRequestTask2 {

        public ProvideCityNameTask(Context context, RadioActivityRecyclerView activity) {
            super(context, activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ParseResult parseResponse(String response) {
            Log.i("RESULT", response);
            try {
                JSONObject reader = new JSONObject(response);

                if ("404".equals(reader.optString("cod"))) {
                    Log.e("Geolocation", "No city found");
                    return ParseResult.CITY_NOT_FOUND;
                }

                String city = reader.getString("name");
                String country = "";
                JSONObject countryObj = reader.optJSONObject("sys");
                if (countryObj != null) {
                    country = ", " + countryObj.getString("country");
                }

                saveLocation(city + country);
            } catch (JSONException e) {
                Log.e("JSONException Data", response);
                e.printStackTrace();
                return ParseResult.JSON_EXCEPTION;
            }
            return ParseResult.OK;
        }

        @Override
        protected String getAPIName() {
            return "weather";
        }

        @Override
        protected void onPostExecute(TaskOutput output) {
            handleTaskOutput(output);
        }

        @Override
        protected void updateMainUI() {
        }
    }

    /**
     * Weather task whose parse step is parseTodayJson and whose UI step redraws the weather panel
     * and the last-update label.
     */
    class TodayWeatherTask extends GenericRequestTask2 {

        public TodayWeatherTask(Context context, RadioActivityRecyclerView activity) {
            super(context, activity);
        }

        @Override
        protected void onPreExecute() {
            loading = 0;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TaskOutput output) {
            super.onPostExecute(output);
        }

        @Override
        protected ParseResult parseResponse(String response) {
            return parseTodayJson(response);
        }

        @Override
        protected String getAPIName() {
            return "weather";
        }

        @Override
        protected void updateMainUI() {
            updateTodayWeatherUI();
            updateLastUpdateTime();
        }
    }

    /**
     * Fetches the app status record and compares it with the copy cached by the last run. The
     * cached list is read first, then the fresh one is downloaded and written over it. When the
     * download throws, the old file stays and appinfo stays empty.
     */
    private class JsonCheckLoader extends AsyncTask<Integer, Void, Void> {

        private List<AppModel> appinfo_org;
        private List<AppModel> appinfo;


        @Override
        protected void onPreExecute() {
            // Empty fixed-size lists, so onPostExecute can test isEmpty without null checks when a
            // step fails.
            appinfo_org = Arrays.asList();
            appinfo = Arrays.asList();
        }

        @Override
        protected Void doInBackground(Integer... mAction) {

            try {
                File localjsonfile;
                localjsonfile = new File(getFilesDir(), SELIALIZE_TO_JSON);
                if (localjsonfile.exists()) {
                    ObjectInputStream ois = new ObjectInputStream(
                            new FileInputStream(localjsonfile));
                    appinfo_org = (List<AppModel>) ois.readObject();
                    ois.close();
                }

                appinfo = API2.getAppJsonStatus();
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(localjsonfile));
                oos.writeObject(appinfo);
                oos.flush();
                oos.close();

            } catch (PatternSyntaxException ex) {
                ex.printStackTrace();
            } catch (BadGatewayException e) {
                e.printStackTrace();
            } catch (GatewayTimeoutException e) {
                e.printStackTrace();
            } catch (ServerErrorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void Mvoid) {
            SharedPreferences.Editor editor = mPrefs.edit();

            int randomplay = 50;
            // Ad parameters are stored whenever a fresh record arrived, and the activity fields
            // pick them up at the next onCreate. Each value must parse as an int, or parseInt
            // throws on the UI thread.
            if (!appinfo.isEmpty()) {
                randomplay = Integer.parseInt(appinfo.get(0).getRandomplay());
                editor.putInt("randomplay", randomplay);
                editor.putInt("modx", Integer.parseInt(appinfo.get(0).getModx()));
                editor.putInt("mody", Integer.parseInt(appinfo.get(0).getMody()));
                editor.putInt("hitcount", Integer.parseInt(appinfo.get(0).getHitcount()));
                editor.putInt("strategy", Integer.parseInt(appinfo.get(0).getStrategy()));
                editor.apply();
            }

            // The version checks need both records, so a first run with no cache only stores the
            // ad parameters. At most one action is taken per run, in this order: newer station
            // list, newer podcast list, newer app. For example, a cached jsonversion of 5 against
            // a fetched 6 starts a station download, and the podcast comparison is not reached.
            if ((!appinfo_org.isEmpty() && (!appinfo.isEmpty()))) {
                int currentradiojsonversion = Integer.parseInt(appinfo_org.get(0).getJsonversion());
                int currentpodcastjsonversion = Integer.parseInt(appinfo_org.get(0).getPodcastversion());
                current_jsonversion = Integer.parseInt(appinfo.get(0).getJsonversion());
                current_podcastversion = Integer.parseInt(appinfo.get(0).getPodcastversion());

                int current_appversion = RadioUtils.getAppVersion(getApplicationContext());
                int network_appversion = Integer.parseInt(appinfo.get(0).getAppversion());

                // These strings are put into the editor here and written by whichever apply runs
                // next in the branches below.
                editor.putString(getString(R.string.jsonurl), appinfo.get(0).getJsonurl());
                editor.putString("radiomsg", appinfo.get(0).getRadiomsg());
                editor.putString("podcastmsg", appinfo.get(0).getPodcastmsg());
                editor.putString("message", appinfo.get(0).getMessage());

                //Local radio version is older
                if (current_jsonversion > currentradiojsonversion) {
                    editor.putBoolean(getString(R.string.updateradio), true);
                    editor.apply();
                    updateradiolist();
                    //Local Podcast version is older
                } else if (current_podcastversion > currentpodcastjsonversion) {
                    editor.putBoolean(getString(R.string.updatepodcast), true);
                    editor.apply();
                    updatepodcastlist();
                    //Newer app version is available
                } else if (network_appversion > current_appversion) {
                    editor.putBoolean(getString(R.string.newappversion), true);
                    editor.apply();
                } else {
                    // When no version is newer, both the new-app flag and the station update flag
                    // are cleared.
                    editor.putBoolean(getString(R.string.newappversion), false);
                    editor.putBoolean(getString(R.string.updateradio), false);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Loads podcasts from the cache unless ACTION_UPDATE_PODCAST is given or no cache exists;
     * otherwise it downloads them with getPodcast.getJson and caches the result. User podcasts
     * from the own file are appended, and an own file that cannot be read is deleted.
     */
    private class PodcastLoader extends AsyncTask<Integer, Void, Void> {
        private List<Podcast> podcasts_org;
        private List<Podcast> podcasts;

        @Override
        protected void onPreExecute() {
            message.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            podcasts = Arrays.asList();
            podcasts_org = Arrays.asList();
        }

        @Override
        protected Void doInBackground(Integer... action) {
            PodcastFavoriteList.init(RadioActivityRecyclerView.this);
            try {
                File localfile;
                File ownfile;
                localfile = new File(getFilesDir(), SELIALIZE_TO_PODCASTFILE);
                ownfile = new File(getFilesDir(), SELIALIZE_TO_PODCASTOWNFILE);

                //if cache file exist then load from existed cache
                if (action[0] != ACTION_UPDATE_PODCAST && localfile.exists()) {
                    ObjectInputStream ois = new ObjectInputStream(
                            new FileInputStream(localfile));
                    podcasts = (List<Podcast>) ois.readObject();
                    ois.close();
                } else {
                    //Download podcast list and cache it
                    podcasts = getPodcast.getJson();
                    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(localfile));
                    oos.writeObject(podcasts);
                    oos.flush();
                    oos.close();
                }

                if (ownfile.exists()) {
                    try {
                        ObjectInputStream ownois = new ObjectInputStream(
                                new FileInputStream(ownfile));
                        List<Podcast> ownpodcasts = (List<Podcast>) ownois.readObject();
                        podcasts.addAll(ownpodcasts);
                        ownois.close();
                    } catch (Exception e) {
                        ownfile.delete();
                    }

                }

                // Collections.sort is stable, so the favorite sort that runs last groups the
                // favorites while keeping, inside each group, the name order chosen here.
                if (mPrefs != null) {
                    String podcast_sorting = mPrefs.getString("podcast_sorting", "ascending");
                    if (podcast_sorting.equals("ascending")) {
                        Collections.sort(podcasts, new PodcastComparatorByName());
                    } else {
                        Collections.sort(podcasts, new PodcastComparatorByNameDescending());
                    }
                }
                Collections.sort(podcasts, new PodcastComparatorByFavorite());
            } catch (BadGatewayException e) {
                e.printStackTrace();
            } catch (GatewayTimeoutException e) {
                e.printStackTrace();
            } catch (ServerErrorException e) {
                e.printStackTrace();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progress.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            // A new adapter and click handler come with each load, and ScrollToPositionPodcast
            // runs right after so the restored position applies to the new adapter.
            pAdapter = new RadioRecyclerPodcastAdapter(getApplicationContext(), podcasts);
            pRecyclerView.setAdapter(pAdapter);
            pAdapter.setClickListener(new PodcastSelect());
            ScrollToPositionPodcast();

            // When scrolling stops, the first visible position is saved; ScrollToPositionPodcast
            // and process_recyclerview restore it. The previous load's listener is removed first.
            pRecyclerView.clearOnScrollListeners();
            pRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int pos = 0;
                        GridLayoutManager mLayoutManager = ((GridLayoutManager) pRecyclerView.getLayoutManager());
                        if (mLayoutManager != null) {
                            pos = mLayoutManager.findFirstVisibleItemPosition();
                        }
                        // save current position
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putInt("Podcast_visible_pos", pos);
                        editor.apply();
                    }
                }
            });
        }
    }

    /**
     * Loads stations and sets the adapter. what records the outcome: 1 read from cache, 2
     * downloaded, 3 failed with a message in mes; it stays 0 when an ignored exception stopped the
     * load early.
     */
    private class StationLoader extends AsyncTask<Integer, Void, Void> {
        private List<StationModel> stations;
        private List<StationModel> stations_org;
        private int what = 0;
        private String mes = "";

        @Override
        protected void onPreExecute() {
            message.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            stations = Arrays.asList();
            stations_org = Arrays.asList();
        }

        @Override
        protected Void doInBackground(Integer... action) {
            FavoriteList.init(RadioActivityRecyclerView.this);
            OwnList.init(RadioActivityRecyclerView.this);
            try {
                File localjsonfile;
                File ownfile;
                localjsonfile = new File(getFilesDir(), SELIALIZE_TO_FILE);
                ownfile = new File(getFilesDir(), SELIALIZE_TO_OWNFILE);
                // An update keeps the current cache in stations_org as a fallback and deletes the
                // file, which sends the code to the download branch below.
                if (action[0] == ACTION_UPDATE_LIST) {
                    if (localjsonfile.exists()) {
                        try (ObjectInputStream ois = new ObjectInputStream(
                                new FileInputStream(localjsonfile))) {
                            stations_org = (List<StationModel>) ois.readObject();
                        }
                    }
                    localjsonfile.delete();
                }

                // A cached list is read and own stations are appended after it; an own file that
                // cannot be read is deleted.
                if (localjsonfile.exists()) {
                    try (ObjectInputStream ois = new ObjectInputStream(
                            new FileInputStream(localjsonfile))) {
                        stations = (List<StationModel>) ois.readObject();
                    }

                    if (ownfile.exists()) {
                        try {
                            ObjectInputStream ownois = new ObjectInputStream(
                                    new FileInputStream(ownfile));
                            List<StationModel> ownstations = (List<StationModel>) ownois.readObject();
                            stations.addAll(ownstations);
                            ownois.close();
                        } catch (Exception e) {
                            ownfile.delete();
                        }
                    }
                    what = 1;
                } else {
                    // Downloads from jsonurl, the preference value, which is "NA" when never set.
                    // The result is written to the cache before own stations are appended, so own
                    // stations stay in their own file.
                    stations = API2.getJson(jsonurl);
                    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(localjsonfile));
                    oos.writeObject(stations);
                    oos.flush();
                    oos.close();

                    if (ownfile.exists()) {
                        try {
                            ObjectInputStream ownois = new ObjectInputStream(
                                    new FileInputStream(ownfile));
                            List<StationModel> ownstations = (List<StationModel>) ownois.readObject();
                            stations.addAll(ownstations);
                            ownois.close();
                        } catch (Exception e) {
                            ownfile.delete();
                        }

                    }

                    what = 2;
                }


                // Three stable sorts run in turn: by name in the saved direction, then by own,
                // then by favorite. Each later sort takes precedence and keeps the earlier order
                // among equal items, so the list groups by favorite, then by own, then by name.
                if (mPrefs != null) {
                    String radio_sorting = mPrefs.getString("radio_sorting", "ascending");
                    if (radio_sorting.equals("ascending")) {
                        Collections.sort(stations, new StationModelsComparatorByName());
                    } else {
                        Collections.sort(stations, new StationModelsComparatorByNameDescending());
                    }
                }
                Collections.sort(stations, new StationModelsComparatorByOwn());
                Collections.sort(stations, new StationModelsComparatorByFavorite());
            } catch (PatternSyntaxException ex) {
                // Ignored; keep what has been loaded so far
            } catch (BadGatewayException | GatewayTimeoutException | ServerErrorException e) {
                // Server, I/O and JSON failures set what to 3 with a message. Whatever was loaded
                // before the exception stays in stations.
                what = 3;
                mes = getString(R.string.error_server);
            } catch (IOException e) {
                what = 3;
                mes = getString(R.string.error_io);
            } catch (JSONException e) {
                what = 3;
                mes = getString(R.string.error_json);
            } catch (ClassNotFoundException e) {
                // Ignored; keep what has been loaded so far
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                // After a cache read or a download, the adapter is replaced with the sorted list
                // and the click handler is attached again.
                if (what == 1 || what == 2) {
                    progress.setVisibility(View.GONE);
                    message.setVisibility(View.GONE);
                    mAdapter = new RadioRecyclerAdapter(getApplicationContext(), stations);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.setClickListener(new StationSelect());
                }
                if (what == 3) {
                    progress.setVisibility(View.GONE);
                    message.setVisibility(View.GONE);

                    // After a failed update, the previous list in stations_org is written back as
                    // the cache, so the next read finds it; if that write fails, the error message
                    // is shown. Own stations are appended to stations_org only after it has been
                    // written.
                    if ((!stations_org.isEmpty())) {


                        try {
                            File localjsonfile = new File(getFilesDir(), SELIALIZE_TO_FILE);
                            File ownfile = new File(getFilesDir(), SELIALIZE_TO_OWNFILE);
                            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(localjsonfile));
                            oos.writeObject(stations_org);
                            oos.flush();
                            oos.close();

                            if (ownfile.exists()) {
                                try {
                                    ObjectInputStream ownois = new ObjectInputStream(
                                            new FileInputStream(ownfile));
                                    List<StationModel> ownstations = (List<StationModel>) ownois.readObject();
                                    stations_org.addAll(ownstations);
                                    ownois.close();
                                } catch (Exception e) {
                                    ownfile.delete();
                                }

                            }

                        } catch (Exception e) {
                            progress.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);
                            message.setText(mes);
                        }
                    } else {
                        // With no fallback list, the error message is shown in place of the list.
                        progress.setVisibility(View.GONE);
                        message.setVisibility(View.VISIBLE);
                        message.setText(mes);
                    }

                    // The adapter is rebuilt from stations, which holds whatever loaded before the
                    // failure. With nothing loaded, a server-error toast appears and the old
                    // adapter stays.
                    if (!stations.isEmpty()) {
                        mAdapter = new RadioRecyclerAdapter(getApplicationContext(), stations);
                        mRecyclerView.setAdapter(mAdapter);
                        mAdapter.setClickListener(new StationSelect());
                    } else {
                        Toast.makeText(RadioActivityRecyclerView.this, R.string.error_server, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Opens the podcast screen with the feed's URL, image, title and category. It also commits
     * those values and the position to preferences before starting the activity.
     */
    private class PodcastSelect implements PodcastClickListener {

        @Override
        public void onClick(View view, Podcast podcast, int position) {
            Intent intent = new Intent(getApplicationContext(), PodcastMainActivity.class);
            intent.putExtra("RSS_URL", podcast.getUrl());
            intent.putExtra("RSS_IMG", podcast.getImg());
            intent.putExtra("RSS_TITLE", podcast.getTitle());
            intent.putExtra("RSS_CATEGORY", podcast.getCategory());
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("RSS_URL", podcast.getUrl());
            editor.putString("RSS_IMG", podcast.getImg());
            editor.putString("RSS_TITLE", podcast.getTitle());
            editor.putString("RSS_CATEGORY", podcast.getCategory());
            editor.putInt("PODCAST_POS", position);
            editor.commit();

            startActivity(intent);
        }

        @Override
        public void onLongClick(View view, Podcast station, int position) {
        }
    }

    private class StationSelect implements ItemClickListener {

        @Override
        public void onClick(View view, StationModel station, int position) {
            // The position and hash are saved before the fast-tap check, so even a rejected tap
            // moves the saved row.
            currentlistposition = position;
            currentlisthashcode = station.hashCode();
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("currentlistposition", currentlistposition);
            editor.putInt("currentlisthashcode", currentlisthashcode);
            editor.apply();
            SongInfo.getLayoutParams().height = 0;
            // A tap less than 500 ms after the previous one only shows a toast; lastClickMillis is
            // updated at the end either way.
            long currentclickmillis = SystemClock.elapsedRealtime();
            if (currentclickmillis - lastClickMillis < 500) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_fastclicking), Toast.LENGTH_SHORT).show();
            } else {
                Bundle bundle = new Bundle();
                // The event name and parameter key are the app name with spaces turned into
                // underscores, so "My Radio" becomes "My_Radio", because analytics event names
                // cannot contain spaces.
                bundle.putString(getString(R.string.app_name).replace(" ", "_"), station.getName());
                mFirebaseAnalytics.logEvent(getString(R.string.app_name).replace(" ", "_"), bundle);
                // A station whose id equals this literal marker starts nothing.
                if (!station.getId().equals("#dfsddslssdf#")) {
                    // GROP on both services is set to the tapped station's hashCode before
                    // resolving; the failure paths put previouslisthashcode back.
                    ijkPlayerRadioService.GROP = station.hashCode();
                    ijkPlayerVideoService.GROP = station.hashCode();
                    // A null Uri from TransportFactory.getUri leads to the player-name checks.
                    // Three player values show a dialog that offers a fixed web page in the
                    // browser, a bitrate of "-1" goes to the page resolver, and any other station
                    // shows the play error.
                    Uri uri = TransportFactory.getUri(station.getUrl());
                    if (uri == null) {
                        if (station.getPlayer().equals("HD881")) {

                            new MaterialDialog.Builder(RadioActivityRecyclerView.this)
                                    .title("\u96f7\u9706881")
                                    .content("\u57fa\u65bc\u5546\u53f0\u8981\u6c42\uff0c\u96fb\u53f0\u5df2\u88ab\u522a\u9664!\n\u7528\u700f\u89bd\u5668\u4e2d\u6253\u958b\u5546\u696d\u96fb\u53f0\u7db2\u4e0a\u76f4\u64ad\u6536\u807d")
                                    .positiveText(R.string.dialog_open_ok)
                                    .negativeText(R.string.dialog_open_no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent rebrowserIntent = new Intent(Intent.ACTION_VIEW);
                                            rebrowserIntent.setData(Uri.parse("https://event.881903.com/hktbaudioplayer/player_token.php?ch=hd881"));
                                            startActivity(rebrowserIntent);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        }
                                    })
                                    .show();

                            // After the dialog, GROP points back to the previous station, since
                            // nothing was started. While previouslistpos is still -1, GROP keeps
                            // the tapped station's hash.
                            if (previouslistpos >= 0) {
                                ijkPlayerRadioService.GROP = previouslisthashcode;
                                ijkPlayerVideoService.GROP = previouslisthashcode;
                            }
                        } else if (station.getPlayer().equals("HD903")) {
                            new MaterialDialog.Builder(RadioActivityRecyclerView.this)
                                    .title("\u53f1\u5412903")
                                    .content("\u57fa\u65bc\u5546\u53f0\u8981\u6c42\uff0c\u96fb\u53f0\u5df2\u88ab\u522a\u9664!\n\u7528\u700f\u89bd\u5668\u4e2d\u6253\u958b\u7db2\u4e0a\u76f4\u64ad\u6536\u807d?")
                                    .positiveText(R.string.dialog_open_ok)
                                    .negativeText(R.string.dialog_open_no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent rebrowserIntent = new Intent(Intent.ACTION_VIEW);
                                            rebrowserIntent.setData(Uri.parse("https://event.881903.com/hktbaudioplayer/player_token.php?ch=hd903"));
                                            startActivity(rebrowserIntent);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        }
                                    })
                                    .show();

                            if (previouslistpos >= 0) {
                                ijkPlayerRadioService.GROP = previouslisthashcode;
                                ijkPlayerVideoService.GROP = previouslisthashcode;
                            }
                        } else if (station.getPlayer().equals("AM864")) {
                            new MaterialDialog.Builder(RadioActivityRecyclerView.this)
                                    .title("AM864")
                                    .content("\u7528\u700f\u89bd\u5668\u4e2d\u6253\u958b\u7db2\u4e0a\u76f4\u64ad\u6536\u807d?")
                                    .positiveText(R.string.dialog_open_ok)
                                    .negativeText(R.string.dialog_open_no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent rebrowserIntent = new Intent(Intent.ACTION_VIEW);
                                            rebrowserIntent.setData(Uri.parse("https://event.881903.com/hktbaudioplayer/player_token.php?ch=AM864"));
                                            startActivity(rebrowserIntent);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        }
                                    })
                                    .show();

                            if (previouslistpos >= 0) {
                                ijkPlayerRadioService.GROP = previouslisthashcode;
                                ijkPlayerVideoService.GROP = previouslisthashcode;
                            }
                        } else if (station.getBitrate().equals("-1")) {
                            Context context = getApplicationContext();
                            JParseUrl2 task = new JParseUrl2(context, station);
                            task.execute(station.getUrl());
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_playradio), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Stores the current STATE so a failed resolve can restore it. The station
                        // is then routed by bitrate and extension: "-1" to JParseUrl2, "-5" to
                        // JParsekissradio, a URL ending in ".asx" in any case to JParseASX, and
                        // anything else to DetermineActionTask.
                        previousstate = ijkPlayerRadioService.STATE;
                        if (station.getBitrate().equals("-1")) {
                            Context context = getApplicationContext();
                            JParseUrl2 task = new JParseUrl2(context, station);
                            task.execute(station.getUrl());
                        } else if (station.getBitrate().equals("-5")) {
                            // STATE 3 is set and the row redrawn before the network work starts,
                            // so the tapped row changes at once.
                            ijkPlayerRadioService.STATE = 3;
                            if (mAdapter != null) {
                                mAdapter.notifyItemChanged(position);
                            }
                            Context context = getApplicationContext();
                            JParsekissradio task = new JParsekissradio(context, station);
                            task.execute(station.getUrl());
                        } else if (station.getUrl().substring(station.getUrl().lastIndexOf(".") + 1).equalsIgnoreCase("asx")) {
                            ijkPlayerRadioService.STATE = 3;
                            if (mAdapter != null) {
                                mAdapter.notifyItemChanged(position);
                            }
                            Context context = getApplicationContext();
                            jparseasxtask = new JParseASX(context, station);
                            jparseasxtask.execute(station.getUrl());
                        } else {
                            ijkPlayerRadioService.STATE = 3;
                            ijkPlayerVideoService.STATE = 3;

                            if (mAdapter != null) {
                                mAdapter.notifyItemChanged(position);
                            }
                            try {
                                // An IllegalArgumentException while building the transport URI
                                // shows the play error and redraws the row.
                                UriBean uriBean = TransportFactory.getTransport(uri.getScheme()).createUri(uri);
                                TransportFactory.getTransport(uriBean.getProtocol()).setUri(uriBean);
                                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(80);
                                new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
                                determinactiontask = new DetermineActionTask(getApplicationContext(), uriBean, station);
                                determinactiontask.execute();
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_playradio), Toast.LENGTH_SHORT).show();
                                if (mAdapter != null) {
                                    mAdapter.notifyItemChanged(position);
                                }
                            }
                        }
                    }

                }
            }
            // Updated on every outcome, including a rejected tap.
            lastClickMillis = currentclickmillis;
        }

        /**
         * A long press acts only on own stations. Edit opens EditStationDialog. Remove first drops
         * the id from the favorites and from OwnList so getOwnStations leaves it out, then
         * rewrites the own file and reloads the list.
         */
        @Override
        public void onLongClick(View view, final StationModel station, int position) {
            if (OwnList.isOwn(station.getId())) {
                try {
                    new MaterialDialog.Builder(RadioActivityRecyclerView.this)
                            .title("Manual added station")
                            .content("Choose action:")
                            .positiveText("Edit")
                            .negativeText("Remove")
                            .neutralText("Cancel")
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    if (mAdapter != null && station != null) {
                                        EditStationDialog dialog1 = new EditStationDialog(RadioActivityRecyclerView.this, station);
                                        dialog1.show();
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    FavoriteList.remove(station.getId());
                                    OwnList.remove(station.getId());
                                    saveOwnStations(getOwnStations());
                                    if (mAdapter != null) {
                                        loadStations(ACTION_ACTIVITY_START);
                                    }
                                }
                            })
                            .show().setCancelable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Sleep timer picker in whole minutes, from 0 to MAX_SLEEP_TIMER_MINUTES (180).
     */
    private class SleepTimerDialog implements View.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnCancelListener {
        AlertDialog dialog;

        int MAX_SLEEP_TIMER_MINUTES = 180;
        private TextView sleepTimerText;


        public SleepTimerDialog(final Context context) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.menu_sleep);

            LayoutInflater i = LayoutInflater.from(context);
            View layout = i.inflate(R.layout.alert_dialog_sleep_timer, null);

            builder.setCancelable(true);

            // The service's current timer preselects the seek bar; 0 falls back to 30 minutes.
            int sleep_timer_min = ijkPlayerRadioService.mSleepTimerMode;
            final SeekBar seekbar = layout.findViewById(R.id.seekbar);
            sleepTimerText = layout.findViewById(R.id.sleep_timer_text);
            if (sleep_timer_min != 0) {
                sleepTimerText.setText(makeTimeString(sleep_timer_min));
                seekbar.setProgress(sleep_timer_min);
            } else {
                sleepTimerText.setText(makeTimeString(30));
                seekbar.setProgress(30);
            }
            seekbar.setMax(MAX_SLEEP_TIMER_MINUTES);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepTimerText.setText(makeTimeString(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            builder.setView(layout);
            builder.setOnCancelListener(this);
            // Enable sends a "SetTimer" action with the chosen minutes to the radio service; a
            // value of 0 is sent as it is.
            builder.setPositiveButton(R.string.sleeptimer_enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent mInputVideo = new Intent();
                    mInputVideo.setClass(getApplicationContext(), ijkPlayerRadioService.class);
                    mInputVideo.setAction("SetTimer");
                    mInputVideo.putExtra("SleepTimer", seekbar.getProgress());
                    startService(mInputVideo);
                    // Refresh the list shortly after the timer is set
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 500);
                }
            });

            dialog = builder.create();
            dialog.setOnShowListener(this);
            // Outside touches do not close the dialog; Back or the Enable button does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        public void show() {
            dialog.show();
        }

        @Override
        public void onShow(DialogInterface dialog) {
        }

        /**
         * Builds the label for a minute count: 0 gives the disabled label and 1 the singular
         * minute. Exact multiples of 60 above 60 show hours, so 120 gives 2, and exactly 60 gives
         * the single-hour text. Other values show minutes, so 90 gives "90".
         */
        private String makeTimeString(int min) {
            String status = "";
            if (min == 0) {
                status = getResources().getString(R.string.disable_sleeptimer_label);
            } else if (min == 1) {
                status = getResources().getString(R.string.minute);
            } else if ((min % 60 == 0) && (min > 60)) {
                status = getResources().getString(R.string.hours, String.valueOf(min / 60));
            } else if (min % 60 == 0) {
                status = getResources().getString(R.string.hour);
            } else {
                status = getResources().getString(R.string.minutes, String.valueOf(min));
            }

            return status;
        }


        @Override
        public void onCancel(DialogInterface dialog) {

        }


        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Edit dialog for an own station, filled in with its current name and URL. Name suggestions
     * come from the names in getOwnStations.
     */
    private class EditStationDialog implements View.OnClickListener, DialogInterface.OnShowListener {
        AlertDialog dialog;

        AutoCompleteTextView name;
        EditText url;
        StationModel oldstation;
        String editStationID;


        public EditStationDialog(final Context context, StationModel station) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.menu_add);

            LayoutInflater i = LayoutInflater.from(context);
            View layout = i.inflate(R.layout.dialog_add, null);

            name = layout.findViewById(R.id.input_name);
            url = layout.findViewById(R.id.input_url);
            oldstation = station;
            editStationID = oldstation.getId();

            url.setText(station.getUrl());
            url.setTypeface(typeLight);
            name.setText(station.getName());
            name.setTypeface(typeLight);

            List<String> suggestions = new ArrayList<>();
            for (StationModel s : getOwnStations()) {
                suggestions.add(s.getName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_dropdown, suggestions);
            name.setAdapter(adapter);

            builder.setView(layout);
            // The buttons get null listeners here; onShow replaces the positive one.
            builder.setPositiveButton(R.string.editstation_save, null);
            builder.setNegativeButton(R.string.addstation_cancel, null);

            dialog = builder.create();
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        public void show() {
            dialog.show();
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Take over the positive button so the dialog only closes on valid input
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // When getButton returns null, the button is read by reflection from the dialog's
            // private fields, and failing that it is looked up by the framework's button1 id. If
            // all three fail, setOnClickListener throws NullPointerException.
            if (button == null) {
                try {
                    Field AlertControllerField = AlertDialog.class.getDeclaredField("mAlert");
                    AlertControllerField.setAccessible(true);
                    Object alertController = AlertControllerField.get(dialog);
                    Field mButtonPositiveField = alertController.getClass().getDeclaredField("mButtonPositive");
                    mButtonPositiveField.setAccessible(true);
                    button = (Button) mButtonPositiveField.get(alertController);
                } catch (Exception e) {
                }
            }
            if (button == null) {
                button = dialog.findViewById(android.R.id.button1);
            }
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // An empty name, or a URL that fails RadioUtils.isCorrectUrl, gets a toast and the
            // dialog stays open. Otherwise it saves through editOwnStation, whose "32" and "R"
            // arguments leave the stored bitrate and player unchanged, then closes and reloads.
            if (name.length() == 0) {
                Toast.makeText(RadioActivityRecyclerView.this, R.string.addstation_wrongname, Toast.LENGTH_SHORT).show();
            } else if (!RadioUtils.isCorrectUrl(url.getText().toString())) {
                Toast.makeText(RadioActivityRecyclerView.this, R.string.addstation_wrongurl, Toast.LENGTH_SHORT).show();
            } else {
                editOwnStation(oldstation, name.getText().toString(), url.getText().toString(), "32", "R");
                dialog.dismiss();
                if (mAdapter != null) {
                    loadStations(ACTION_ACTIVITY_START);
                }
            }
        }
    }

    /**
     * Probes a station URL to decide how to play it. doInBackground connects through the transport
     * for the URI's protocol and sets mAction. onPostExecute then starts the radio service or the
     * video player, or restores the previous station's state.
     */
    public class DetermineActionTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;

        private StationModel mChild;
        private UriBean mUri;
        private long[] mList;


        private Playlist playlist = new Playlist();
        private String suri;
        private String mplayer;

        public DetermineActionTask(final Context context, final UriBean uri, StationModel child) {
            this.mContext = context;
            this.mUri = uri;
            this.mChild = child;
            this.suri = child.getUrl();
            this.mplayer = child.getPlayer();
            // The player defaults to "R", which routes to the radio service.
            if (mplayer == null) mplayer = "R";
        }

        @Override
        protected Void doInBackground(final Void... unused) {
            processUri();
            return null;
        }

        private void processUri() {
            AbsTransport transport = TransportFactory.getTransport(getUri().getProtocol());

            transport.setUri(getUri());
            AutoDetectParser parser = new AutoDetectParser();

            try {
                // The content type decides the outcome: none gives undetermined, text/html gives
                // browse, anything else play. For a playlist URL, the first entry's "uri" replaces
                // suri; an empty playlist keeps the original URL.
                transport.connect();
                if (transport.getContentType() == null) {

                    mAction = URL_ACTION_UNDETERMINED;
                } else if (transport.getContentType().contains("text/html")) {
                    mAction = URL_ACTION_BROWSE;
                } else {

                    mAction = URL_ACTION_PLAY;
                    if (isPlaylist(this.suri)) {
                        parser.parse(mChild.getUrl(), transport.getContentType(), transport.getConnection(), playlist);
                        if (playlist.getPlaylistEntries().size() > 0) {
                            PlaylistEntry entry = playlist.getPlaylistEntries().get(0);
                            this.suri = entry.get("uri");
                        }

                    }
                }
            } catch (ProtocolException e) {
                // A server answering with an ICY status line raises a ProtocolException with
                // exactly this message, and that case is treated as playable. Other protocol
                // errors give undetermined.
                if (e.getMessage().equals("Unexpected status line: ICY 200 OK")) {
                    mAction = URL_ACTION_PLAY;
                } else {
                    mAction = URL_ACTION_UNDETERMINED;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mAction = URL_ACTION_UNDETERMINED;
            } catch (Exception e) {
                e.printStackTrace();
                mAction = URL_ACTION_UNDETERMINED;
            } finally {
                // The transport is closed on every path, after a playlist parse as well.
                transport.close();
            }
        }

        /**
         * The extension is the text after the last "."; when there is no dot, lastIndexOf returns
         * -1 and the whole URL is used. A suri ending in ".asx" gives "asx", and that case reports
         * an error instead of playing.
         */
        @Override
        protected void onPostExecute(final Void result) {
            String fileExtension = this.suri.substring(this.suri.lastIndexOf(".") + 1);
            if (fileExtension == null) {
                fileExtension = "NA";
            }
            // mAction is compared by reference; it is only ever assigned these shared constants,
            // so the identity test matches.
            if ((mAction == URL_ACTION_PLAY) && !fileExtension.equalsIgnoreCase("asx")) {
                // "R" and "Vitamio" go to the radio service, and "V", "Video" and "M" open the
                // video player. A play result with any other player starts nothing.
                if (mplayer.equalsIgnoreCase("R") || mplayer.equalsIgnoreCase("Vitamio")) {
                    final Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ijkPlayerRadioService.class);
                    intent.setAction("StartService");
                    intent.putExtra("ExtraURL", this.suri);
                    intent.putExtra("ExtraURLisFinal", false);
                    intent.putExtra("StreamingURL", mChild.getUrl());
                    intent.putExtra("Bitrate", mChild.getBitrate());
                    intent.putExtra("ExtraNotification", mChild.getName());
                    intent.putExtra("InoutSource", "radio");
                    if (mChild.getImg() != null && !mChild.getImg().contains("drawable")) {
                        intent.putExtra("IC_LOGO", mChild.getImg());
                    } else {
                        // The literal text "R.drawable.ic_logo" is passed when the station has no
                        // image or its image contains "drawable".
                        intent.putExtra("IC_LOGO", "R.drawable.ic_logo");
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyItemChanged(previouslistpos);
                        mAdapter.notifyItemChanged(currentlistposition);
                    }
                    SongInfo.setText("");

                    startService(intent);
                    editor = mPrefs.edit();
                    // Saves the toolbar title as "current_playing", then moves the current pair
                    // into the previous pair so a later failure can return to this station.
                    editor.putString("current_playing", toolbar.getTitle().toString());
                    editor.commit();
                    previouslistpos = currentlistposition;
                    previouslisthashcode = currentlisthashcode;
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", this.suri);
                    mId++;
                    // A new loader id, so metadata is loaded for this URL instead of reusing an
                    // earlier loader.
                    getLoaderManager().initLoader(mId, bundle, mCallbacks);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // The saved streaming URL is the resolved one, and ScrollToPositionRadio reads
                    // it.
                    editor.putString(getString(R.string.streamingurl), this.suri);
                    editor.commit();

                } else if (mplayer.equalsIgnoreCase("V") || mplayer.equalsIgnoreCase("Video") || mplayer.equalsIgnoreCase("M")) {

                    // The radio service is stopped first unless its STATE is already 2, and the
                    // song bar is hidden.
                    if (ijkPlayerRadioService.STATE != 2)
                        ijkPlayerRadioService.stopService(getApplicationContext());
                    SongInfo.getLayoutParams().height = 0;

                    final Intent intent = new Intent(RadioActivityRecyclerView.this, ijkPlayerVideoService.class);
                    intent.putExtra("ExtraStation", mChild);
                    intent.putExtra("ExtraURL", this.suri);
                    intent.putExtra("ExtraURLisFinal", false);
                    intent.putExtra("StreamingURL", mChild.getUrl());
                    intent.putExtra("Bitrate", mChild.getBitrate());
                    intent.putExtra("ExtraNotification", mChild.getName());
                    if (mAdapter != null) {
                        mAdapter.notifyItemChanged(previouslistpos);
                        mAdapter.notifyItemChanged(currentlistposition);
                    }

                    // Request code 1 makes onActivityResult run the ad check and set STATE to 2
                    // when the player closes.
                    startActivityForResult(intent, 1);//1 is the code to trigger ADs
                }
            } else {
                // Restore the previous player channel
                Toast.makeText(getApplicationContext(), getString(R.string.error_playradio), Toast.LENGTH_LONG).show();
                // On failure with a previous station, both services get back the GROP and STATE
                // they had before the tap, and the current pair is rolled back and saved. Without
                // a previous station, STATE becomes 2 and only the tapped row is redrawn.
                if (previouslistpos >= 0) {
                    ijkPlayerRadioService.GROP = previouslisthashcode;
                    ijkPlayerRadioService.STATE = previousstate;

                    ijkPlayerVideoService.GROP = previouslisthashcode;
                    ijkPlayerVideoService.STATE = previousstate;
                    if (mAdapter != null) {
                        mAdapter.notifyItemChanged(previouslistpos);
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyItemChanged(currentlistposition);
                    }
                    currentlistposition = previouslistpos;
                    currentlisthashcode = previouslisthashcode;
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt("currentlistposition", previouslistpos);
                    editor.putInt("currentlisthashcode", previouslisthashcode);
                    editor.commit();
                } else {
                    ijkPlayerRadioService.STATE = 2;
                    if (mAdapter != null) {
                        mAdapter.notifyItemChanged(currentlistposition);
                    }
                }
            }
        }

        public UriBean getUri() {
            return mUri;
        }

        private Boolean isPlaylist(String sURL) {
            Boolean playlist = false;
            URI url = null;
            try {
                url = new URI(sURL);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (url.getScheme().equalsIgnoreCase("http") || url.getScheme().equalsIgnoreCase("https")) {
                playlist = true;
                if (sURL.contains(".")) {
                    String extension = sURL.substring(sURL.lastIndexOf(".") + 1);

                    if (extension.equalsIgnoreCase("asx") || extension.equalsIgnoreCase("pls") || extension.equalsIgnoreCase("m3u") || extension.equalsIgnoreCase("xspf")) {
                        playlist = true;
                    } else {
                        playlist = false;
                    }
                }
            }
            return playlist;
        }
    }

    public class JParseUrl extends AsyncTask<String, Void, String> {
        private Context mContext;

        private StationModel mChild;

        public JParseUrl(final Context context, StationModel child) {
            this.mContext = context;
            this.mChild = child;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                //document parsing by url
                Document doc = Jsoup.connect(params[0]).get();
                Elements scripts = doc.getElementsByTag("script");
                for (Element script : scripts) {
                    for (DataNode node : script.dataNodes()) {
                        Iterator<Attribute> iterator = node.attributes().iterator();
                        while (iterator.hasNext()) {
                            Attribute attr = iterator.next();
                            String scattr = attr.getValue();
                            if (scattr.contains("index.m3u8")) {
                                int index = scattr.indexOf("http:");
                                if (index >= 0) {
                                    String subscattr = scattr.substring(index);
                                    String url = subscattr.substring(0, subscattr.indexOf("';"));
                                    result = url.replace("\\/", "/");
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Starts the radio service with whatever was found, an empty string included. This path
         * neither starts a metadata loader nor moves the current pair into the previous pair.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            final Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ijkPlayerRadioService.class);
            intent.setAction("StartService");
            intent.putExtra("ExtraURL", result);
            intent.putExtra("ExtraURLisFinal", false);
            intent.putExtra("ExtraNotification", mChild.getName());
            intent.putExtra("StreamingURL", mChild.getUrl());
            intent.putExtra("Bitrate", mChild.getBitrate());
            intent.putExtra("InoutSource", "radio");
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(previouslistpos);
                mAdapter.notifyItemChanged(currentlistposition);
            }

            startService(intent);

            Bundle bundle = new Bundle();
            bundle.putString("uri", result);
            mId++;
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(getString(R.string.streamingurl), result);
            editor.apply();
        }
    }

    /**
     * Resolves the station page to a stream URL with PageUrlResolver in the background, then
     * starts the radio service the way DetermineActionTask's radio branch does.
     */
    public class JParseUrl2 extends AsyncTask<String, Void, String> {
        private Context mContext;

        private StationModel mChild;
        private UrlResolver urlResolver;

        public JParseUrl2(final Context context, StationModel child) {
            this.mContext = context;
            this.mChild = child;
        }

        @Override
        protected String doInBackground(String... params) {
            return new PageUrlResolver(mContext).resolve(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            final Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ijkPlayerRadioService.class);
            intent.setAction("StartService");
            intent.putExtra("ExtraURL", result);
            intent.putExtra("ExtraURLisFinal", false);
            intent.putExtra("StreamingURL", mChild.getUrl());
            intent.putExtra("Bitrate", mChild.getBitrate());
            intent.putExtra("ExtraNotification", mChild.getName());
            intent.putExtra("InoutSource", "radio");
            // Any non-null image is passed through, even one that contains "drawable".
            if (mChild.getImg() != null) {
                intent.putExtra("IC_LOGO", mChild.getImg());
            } else {
                intent.putExtra("IC_LOGO", "R.drawable.ic_logo");
            }

            if (mAdapter != null) {
                mAdapter.notifyItemChanged(previouslistpos);
                mAdapter.notifyItemChanged(currentlistposition);
            }
            SongInfo.setText("");
            startService(intent);
            editor = mPrefs.edit();
            editor.putString("current_playing", toolbar.getTitle().toString());
            editor.commit();
            previouslistpos = currentlistposition;
            previouslisthashcode = currentlisthashcode;
            // hitcount rises here as well, so a start through this path also advances the ad
            // cycle.
            hitcount++;

            Bundle bundle = new Bundle();
            bundle.putString("uri", result);
            mId++;
            getLoaderManager().initLoader(mId, bundle, mCallbacks);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(getString(R.string.streamingurl), result);
            editor.commit();

        }
    }

    /**
     * Fetches the station URL with an HTTP GET. A 200 response body is taken as the stream URL and
     * sets mAction to play; any other status or an exception leaves it undetermined.
     */
    public class JParsekissradio extends AsyncTask<String, Void, String> {
        private Context mContext;

        private StationModel mChild;

        private Playlist playlist = new Playlist();
        private UriBean mUri;
        XmlPullParser xmlpullparser;
        private String suri;
        private String mplayer;

        String server_response = "";

        public JParsekissradio(final Context context, StationModel child) {
            this.mContext = context;
            this.mChild = child;
            this.suri = child.getUrl();
            this.mplayer = child.getPlayer();
            // The player defaults to "Vitamio" here, which routes to the radio service.
            if (mplayer == null) mplayer = "Vitamio";

        }

        @Override
        protected String doInBackground(String... params) {

            server_response = "";
            // mAction is reset before the request, so a failure anywhere ends in the restore
            // branch.
            mAction = URL_ACTION_UNDETERMINED;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(this.suri);
                HttpResponse response = httpClient.execute(httpGet);
                if (response.getStatusLine().getStatusCode() == 200) {
                    server_response = EntityUtils.toString(response.getEntity());
                    mAction = URL_ACTION_PLAY;
                    Log.i("Server response", server_response);
                } else {
                    Log.i("Server response", "Failed to get server response");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return server_response;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (URL_ACTION_PLAY.equals(mAction)) {
                if (mplayer.equalsIgnoreCase("R") || mplayer.equalsIgnoreCase("Vitamio")) {
                    final Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ijkPlayerRadioService.class);
                    intent.setAction("StartService");
                    intent.putExtra("ExtraURL", result);
                    intent.putExtra("ExtraURLisFinal", false);
                    // The response body is passed both as ExtraURL and as StreamingURL.
                    intent.putExtra("StreamingURL", result);
                    intent.putExtra("Bitrate", mChild.getBitrate());
                    intent.putExtra("ExtraNotification", mChild.getName());
                    intent.putExtra("InoutSource", "radio");
                    if (mChild.getImg() != null && !mChild.getImg().contains("drawable")) {
                        intent.putExtra("IC_LOGO", mChild.getImg());
                    } else {
                        intent.putExtra("IC_LOGO", "R.drawable.ic_logo");
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyItemChanged(previouslistpos);
                        mAdapter.notifyItemChanged(currentlistposition);
                    }
                    SongInfo.setText("");

                    startService(intent);

                    editor = mPrefs.edit();
                    editor.putString("current_playing", toolbar.getTitle().toString());
                    editor.commit();
                    previouslistpos = currentlistposition;
                    previouslisthashcode = currentlisthashcode;
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", result);
                    mId++;
                    getLoaderManager().initLoader(mId, bundle, mCallbacks);

                    SharedPreferences.Editor editor = mPrefs.edit();
                    // The saved streaming URL is the station URL suri, not the response body.
                    editor.putString(getString(R.string.streamingurl), suri);
                    editor.commit();
                } else if (mplayer.equalsIgnoreCase("V") || mplayer.equalsIgnoreCase("Video")) {

                    // The video branch accepts "V" and "Video" but not "M", and it passes the
                    // station URL rather than the body.
                    if (ijkPlayerRadioService.STATE != 2)
                        ijkPlayerRadioService.stopService(getApplicationContext());
                    SongInfo.getLayoutParams().height = 0;

                    final Intent intent = new Intent(RadioActivityRecyclerView.this, ijkPlayerVideoService.class);
                    intent.putExtra("ExtraURL", suri);
                    intent.putExtra("ExtraURLisFinal", false);
                    intent.putExtra("StreamingURL", mChild.getUrl());
                    intent.putExtra("Bitrate", mChild.getBitrate());
                    intent.putExtra("ExtraNotification", mChild.getName());

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    startActivityForResult(intent, 1);//1 is the code to trigger ADs
                    hitcount++;
                }
            } else {
                // Restore the previous player channel
                Toast.makeText(getApplicationContext(), getString(R.string.error_playradio), Toast.LENGTH_LONG).show();
                // The restore changes only the radio service's GROP and STATE and redraws the
                // whole list; the current pair is left as it is.
                if (previouslistpos >= 0) {
                    ijkPlayerRadioService.GROP = previouslisthashcode;
                    ijkPlayerRadioService.STATE = previousstate;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    ijkPlayerRadioService.STATE = 2;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reads an ASX playlist: it takes the first ref href, then the upper-case REF/HREF lookup runs
     * and its value wins when both match. When no ref is found, an entryref that points to another
     * .asx is fetched once and searched the same way. Errors end with "".
     */
    public class JParseASX extends AsyncTask<String, Void, String> {
        private Context mContext;

        private StationModel mChild;
        String asx;
        private Playlist playlist = new Playlist();
        private String suri;
        private UriBean mUri;
        XmlPullParser xmlpullparser;


        public JParseASX(final Context context, StationModel child) {
            this.mContext = context;
            this.mChild = child;
            this.suri = child.getUrl();
        }

        @Override
        protected String doInBackground(String... params) {
            asx = "";
            try {
                //document parsing by url
                Document doc = Jsoup.connect(params[0]).ignoreContentType(true).get();
                // ignoreContentType lets Jsoup parse a playlist served with a non-HTML content
                // type.
                Element ref = doc.select("ref").first();
                String streamingurl = "";
                if (ref != null) {
                    streamingurl = ref.attr("href");
                }
                ref = doc.select("REF").first();
                if (ref != null) {
                    streamingurl = ref.attr("HREF");
                }


                Element entryref = doc.select("entryref").first();
                String entryurl = "";
                if (entryref != null) {
                    entryurl = entryref.attr("href");
                }
                entryref = doc.select("ENTRYREF").first();
                if (entryref != null) {
                    entryurl = entryref.attr("HREF");
                }

                if (!streamingurl.equals("")) {
                    asx = streamingurl;
                } else if (!entryurl.equals("")) {
                    // Only one level of entryref is followed, and only when its URL contains
                    // ".asx" or ".ASX".
                    if ((entryurl.contains(".ASX") || entryurl.contains(".asx"))) {
                        doc = Jsoup.connect(entryurl).ignoreContentType(true).get();
                        ref = doc.select("ref").first();

                        if (ref != null) {
                            streamingurl = ref.attr("href");
                        }
                        ref = doc.select("REF").first();
                        if (ref != null) {
                            streamingurl = ref.attr("HREF");
                        }

                        if (!streamingurl.equals("")) {
                            asx = streamingurl;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return asx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.isEmpty()) {
                // No stream found in the playlist: restore the previous player channel.
                Toast.makeText(getApplicationContext(), getString(R.string.error_playradio), Toast.LENGTH_LONG).show();
                // With a previous station, its STATE and GROP come back; otherwise STATE becomes
                // 2. The video service and the saved position are left unchanged.
                ijkPlayerRadioService.STATE = previouslistpos >= 0 ? previousstate : 2;
                if (previouslistpos >= 0) ijkPlayerRadioService.GROP = previouslisthashcode;
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                return;
            }

            // Starts the radio service with the stream found in the playlist, then saves the
            // title, moves the current pair into the previous pair and starts a metadata loader.
            final Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ijkPlayerRadioService.class);
            intent.setAction("StartService");
            intent.putExtra("ExtraURL", result);
            intent.putExtra("ExtraURLisFinal", false);
            intent.putExtra("ExtraNotification", mChild.getName());
            intent.putExtra("StreamingURL", mChild.getUrl());
            intent.putExtra("Bitrate", mChild.getBitrate());
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(previouslistpos);
                mAdapter.notifyItemChanged(currentlistposition);
            }
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(previouslistpos);
                mAdapter.notifyItemChanged(currentlistposition);
            }

            startService(intent);
            editor = mPrefs.edit();
            editor.putString("current_playing", toolbar.getTitle().toString());
            editor.commit();
            previouslistpos = currentlistposition;
            previouslisthashcode = currentlisthashcode;
            Bundle bundle = new Bundle();
            bundle.putString("uri", result);
            mId++;
            getLoaderManager().initLoader(mId, bundle, mCallbacks);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(getString(R.string.streamingurl), result);
            editor.commit();
        }
    }

    /**
     * Forwards FAB clicks to fabButtonClicked.
     */
    class fabButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            fabButtonClicked(v);
        }
    }
}
