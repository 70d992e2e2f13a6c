/*
 * Robolectric tests of tapping stations in the list screen, the radio service that tap starts, and
 * the broadcasts between them. The service's static STATE, GROP and mSleepTimerMode outlive each
 * test, so they are reset before and after every test. Service starts are caught from the shadow
 * application and then run by hand through run(), which also lets the stub media player finish
 * preparing. Local broadcasts with the P prefix are recorded in order, so a test can count them or
 * read their TIMER extra.
 */
package com.talbevo.jpradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talbevo.jpradio.classes.StationModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * The common prefix of the local broadcast actions and of their extra keys.
     */
    static final String P = "com.talbevo.jpradio.RadioActivity.";
    /**
     * Set only after the server has started, because it is built from the server's address.
     */
    static String STREAM;
    /**
     * Every matching broadcast in arrival order. A new list is made for each test instance.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ActivityController<RadioActivityRecyclerView> ac;
    private RadioActivityRecyclerView a;
    private Application app;
    private RecyclerView list;

    @BeforeClass
    public static void server() {
        API2.SERVER = StandInServer.start();
        STREAM = API2.SERVER + "/icy/play/stream.mp3";
    }

    @After
    public void stop() {
        // Puts STATE back to 2, the value the stop tests expect once playback has ended, so a test
        // that left the player running cannot affect the next one.
        ijkPlayerRadioService.STATE = 2;
    }

    @Before
    public void start() throws Exception {
        ijkPlayerRadioService.STATE = 2;
        ijkPlayerRadioService.mSleepTimerMode = 0;
        // Registers the stream with the stub player: 86400000 ms is a one-day duration, and 200 ms
        // is the preparation delay that run() waits past.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(86400000, 200));
        ac = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup();
        a = ac.get();
        app = a.getApplication();
        list = StartTest.loadedList(a);
        IntentFilter f = new IntentFilter();
        // Only these three actions are recorded. Other broadcasts, such as NOTIF_ERROR_STOP, reach
        // the activity but not this list.
        for (String action : new String[]{"NOTIF_START", "NOTIF_STOP", "SLEEPTIMER"}) {
            f.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, f);
    }

    /** Taps the row of the named station (a second after the last tap) and returns its station. */
    private StationModel tap(String name) {
        List<StationModel> shown = ((RadioRecyclerAdapter) list.getAdapter()).filteredstationsArray;
        // A linear search that assumes the name is shown. An unknown name runs off the end and
        // throws IndexOutOfBoundsException.
        int pos = 0;
        while (!shown.get(pos).getName().equals(name)) pos++;
        list.scrollToPosition(pos);
        // The list answers a tap that comes within half a second of the previous one with only a
        // toast. Advancing the clock a full second keeps each tap effective.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        return shown.get(pos);
    }

    private Intent startedService() throws Exception {
        // The start may follow only after the address has been resolved off the main thread, so
        // this polls instead of reading immediately.
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service on the intent as the system would, and lets it connect. */
    private ServiceController<ijkPlayerRadioService> run(Intent intent) {
        // Uses flags 0 and start id 1. Later commands sent to the same controller use ids 2 and 3.
        // Idling 300 ms outlasts the 200 ms preparation delay, so the player reaches the prepared
        // state.
        ServiceController<ijkPlayerRadioService> c = Robolectric.buildService(ijkPlayerRadioService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return c;
    }

    /** The state icon the station's row binds: 0 when it shows none. */
    private int rowIcon(StationModel station) {
        RadioRecyclerAdapter adapter = (RadioRecyclerAdapter) list.getAdapter();
        // A holder is bound on its own, so the icon can be read even when the station's row is off
        // screen or recycled.
        RadioRecyclerAdapter.StationViewHolder h = adapter.onCreateViewHolder(list, 1);
        adapter.onBindViewHolder(h, adapter.filteredstationsArray.indexOf(station));
        // getCreatedFromResId gives the resource id the drawable was inflated from, which is what
        // the tests compare against.
        return h.state.getVisibility() == View.VISIBLE ? shadowOf(h.state.getDrawable()).getCreatedFromResId() : 0;
    }

    private List<Integer> received(String action) {
        List<Integer> timers = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Adds one entry per matching broadcast, so size() counts them. A missing TIMER extra
            // shows up as -1.
            if (i.getAction().equals(P + action)) timers.add(i.getIntExtra(P + "TIMER", -1));
        }
        return timers;
    }

    private ServiceController<ijkPlayerRadioService> play() throws Exception {
        tap("Alpha Radio");
        ServiceController<ijkPlayerRadioService> c = run(startedService());
        // STATE 1 is the value every test here expects once a station is playing.
        assertEquals(1, ijkPlayerRadioService.STATE);
        return c;
    }

    @Test
    public void tappingAStreamStationPlaysItAndTheRowGoesConnectingThenPlaying() throws Exception {
        StationModel alpha = tap("Alpha Radio");
        // GROP already holds the tapped station's hash code, and the row shows the sync icon,
        // before the service has even run.
        assertEquals(alpha.hashCode(), ijkPlayerRadioService.GROP);
        assertEquals(android.R.drawable.ic_popup_sync, rowIcon(alpha));
        Intent start = startedService();
        assertEquals("StartService", start.getAction());
        assertEquals(STREAM, start.getStringExtra("ExtraURL"));
        assertEquals("Alpha Radio", start.getStringExtra("ExtraNotification"));
        run(start);
        assertEquals(1, ijkPlayerRadioService.STATE);
        // Exactly one start broadcast is sent per successful start.
        assertEquals(1, received("NOTIF_START").size());
        assertEquals(android.R.drawable.ic_media_play, rowIcon(alpha));
        // By default the player requests audio focus. Compare the sound-overlap test, which
        // expects no request.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
    }

    @Test
    public void aPlsStationPlaysThePlaylistsFirstEntry() throws Exception {
        tap("Bay FM");
        Intent start = startedService();
        assertEquals(STREAM, start.getStringExtra("ExtraURL"));
        // ExtraURL carries the playlist's first entry, while StreamingURL keeps the address of the
        // playlist itself.
        assertEquals(API2.SERVER + "/play/list.pls", start.getStringExtra("StreamingURL"));
    }

    @Test
    public void pageAndTextAndAsxStationsResolveToTheirStreamAndShowItsSong() throws Exception {
        TextView song = a.findViewById(R.id.textMetadata);
        for (String name : new String[]{"Echo Kyoto", "Fuji Net", "Gamma Jazz"}) {
            tap(name);
            assertEquals(name, STREAM, startedService().getStringExtra("ExtraURL"));
            // The song line is shown at height 80 and collapsed to 0 when playback stops.
            StartTest.waitFor(() -> song.getLayoutParams().height == 80 && song.getText().toString().equals("Test Artist - Test Song"));
        }
    }

    @Test
    public void afterHomeAndBackThePlayersBroadcastsArriveAndNoEarlierStreamIsReadAgain() throws Exception {
        ServiceController<ijkPlayerRadioService> c = play();
        TextView song = a.findViewById(R.id.textMetadata);
        StartTest.waitFor(() -> song.getText().toString().equals("Test Artist - Test Song"));
        tap("NHK World");
        StartTest.waitFor(() -> song.getText().toString().equals("World Desk - Evening News"));
        // The stream read count is taken before going home and back. If it is unchanged
        // afterwards, the restart did not reopen any earlier station's stream.
        int reads = StandInServer.hits("/icy/");
        ac.pause().stop().restart().resume();
        // A real sleep gives background threads time to make any stray reads before the count is
        // compared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reads, StandInServer.hits("/icy/"));
        assertEquals("World Desk - Evening News", song.getText().toString());
        // The timer command goes to the already-running service with start id 2. The screen's
        // remaining time follows the 5 minutes it sets.
        c.withIntent(new Intent().setAction("SetTimer").putExtra("SleepTimer", 5)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, a.remaining_sleeptime);
        // Stopping the service collapses the song line back to height 0.
        c.withIntent(new Intent().setAction("StopService")).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, song.getLayoutParams().height);
    }

    @Test
    public void anHtmlPageStationToastsTheErrorAndFallsBackToThePreviousStation() throws Exception {
        play();
        // Index 0 is Alpha Radio in the default sort, the station play() started.
        StationModel alpha = ((RadioRecyclerAdapter) list.getAdapter()).filteredstationsArray.get(0);
        StationModel delta = tap("Delta Web");
        StartTest.waitFor(() -> a.getString(R.string.error_playradio).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure GROP points back at Alpha Radio, which is still playing. The failed
        // row shows no icon.
        assertEquals(alpha.hashCode(), ijkPlayerRadioService.GROP);
        assertEquals(1, ijkPlayerRadioService.STATE);
        assertEquals(0, rowIcon(delta));
        assertEquals(android.R.drawable.ic_media_play, rowIcon(alpha));
        // No second service start was made for the failed station.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void kissAndAsxStationsThatFailToResolveToastTheErrorAndFallBack() throws Exception {
        // The own-station file is written before a new screen is built, so that screen loads both
        // stations. Both addresses point at paths whose resolution fails.
        StatusTest.save(RadioActivityRecyclerView.SELIALIZE_TO_OWNFILE, new ArrayList<>(List.of(
                new StationModel("-7", "Ice Kiss", API2.SERVER + "/play/gone.txt", "", "-5", "country", "Tokyo", "R"),
                new StationModel("-8", "Juno Asx", API2.SERVER + "/play/gone.asx", "", "128", "country", "Tokyo", "R"))));
        a = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        list = StartTest.loadedList(a);
        play();
        StationModel alpha = ((RadioRecyclerAdapter) list.getAdapter()).filteredstationsArray.get(0);
        for (String name : new String[]{"Ice Kiss", "Juno Asx"}) {
            // Clearing earlier toasts makes the wait see the toast from this station rather than
            // one left by the previous station.
            ShadowToast.reset();
            tap(name);
            StartTest.waitFor(() -> a.getString(R.string.error_playradio).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(name, alpha.hashCode(), ijkPlayerRadioService.GROP);
            assertEquals(name, 1, ijkPlayerRadioService.STATE);
            assertNull(name, shadowOf(app).peekNextStartedService());
        }
    }

    @Test
    public void anErrorStopOnADeviceWithoutMobileDataLeavesTheScreenRunning() throws Exception {
        // Removes the mobile network info before the error-stop broadcast arrives, and the screen
        // must keep running afterwards.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "NOTIF_ERROR_STOP").putExtra(P + "NOTIF_STATION", "Alpha Radio"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
    }

    @Test
    public void aSecondTapWithinHalfASecondOnlyToasts() throws Exception {
        tap("Alpha Radio");
        // This click on row 1 comes immediately after the first tap, so it only toasts. The one
        // start that was recorded is still Alpha Radio's.
        list.getChildAt(1).performClick();
        assertEquals(a.getString(R.string.msg_fastclicking), ShadowToast.getTextOfLatestToast());
        assertEquals(STREAM, startedService().getStringExtra("ExtraURL"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void theSongLineShowsTheIcyTitle() throws Exception {
        play();
        TextView song = a.findViewById(R.id.textMetadata);
        StartTest.waitFor(() -> song.getText().toString().equals("Test Artist - Test Song"));
        assertEquals(80, song.getLayoutParams().height);
    }

    @Test
    public void theStopItemStopsPlayback() throws Exception {
        ServiceController<ijkPlayerRadioService> c = play();
        // The menu item stops the service. The controller is then destroyed by hand so the
        // service's own shutdown runs and sends NOTIF_STOP.
        shadowOf(a).clickMenuItem(R.id.action_stop);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ijkPlayerRadioService.class.getName(), stopped.getComponent().getClassName());
        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ijkPlayerRadioService.STATE);
        assertEquals(1, received("NOTIF_STOP").size());
        assertEquals(0, a.findViewById(R.id.textMetadata).getLayoutParams().height);
    }

    @Test
    public void theSleepTimerCountsDownAndThenStops() throws Exception {
        ServiceController<ijkPlayerRadioService> c = play();
        ShadowActivity sa = shadowOf(a);
        // Confirming the sleep dialog with its default choice sets 30 minutes, as the first
        // broadcast shows.
        sa.clickMenuItem(R.id.action_sleep);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent timer = startedService();
        assertEquals("SetTimer", timer.getAction());
        c.withIntent(timer).startCommand(0, 2);
        // One minute of clock gives two SLEEPTIMER broadcasts, 30 and then 29.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(List.of(30, 29), received("SLEEPTIMER"));
        assertEquals(29, a.remaining_sleeptime);
        // Thirty more minutes is longer than the 29 left, so the timer runs out, stops playback
        // and resets the timer mode to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(2, ijkPlayerRadioService.STATE);
        assertEquals(0, ijkPlayerRadioService.mSleepTimerMode);
        assertEquals(1, received("NOTIF_STOP").size());
    }

    @Test
    public void withSoundOverlapAndHeadphoneItemsOnItPlaysWithoutFocusAndStopsWhenUnplugged() throws Exception {
        // Both options are switched on here. A newly built screen shows them checked, so they are
        // kept beyond this activity.
        shadowOf(a).clickMenuItem(R.id.action_sound_overlap);
        shadowOf(a).clickMenuItem(R.id.action_headphone_disconnect);
        RadioActivityRecyclerView again = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_sound_overlap).isChecked());
        assertTrue(menu.findItem(R.id.action_headphone_disconnect).isChecked());
        play();
        // With sound overlap on, no audio focus request is made.
        assertNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        // With the headphone option on, the becoming-noisy broadcast stops playback and sends one
        // stop broadcast.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ijkPlayerRadioService.STATE);
        assertEquals(1, received("NOTIF_STOP").size());
    }

    @Test
    public void sleepTimerNeedsAPlayingStation() throws Exception {
        // With nothing playing, the sleep item only toasts.
        shadowOf(a).clickMenuItem(R.id.action_sleep);
        assertEquals(a.getString(R.string.sleeptimer_notstart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoStationStopsTheRadioOpensTheVideoPlayerAndLeavesNoRowConnecting() throws Exception {
        play();
        StationModel city = tap("City TV");
        // A video station launches the video player for a result with request code 1, and stops
        // the radio service first.
        StartTest.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult video = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ijkPlayerVideoService.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(STREAM, video.intent.getStringExtra("ExtraURL"));
        assertEquals(1, video.requestCode);
        assertEquals(ijkPlayerRadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ijkPlayerVideoService v = Robolectric.buildActivity(ijkPlayerVideoService.class, video.intent).setup().get();
        // Back in the video player returns RESULT_OK, which is fed back to the list screen. The
        // City TV row must then show no connecting icon.
        v.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        shadowOf(a).receiveResult(video.intent, Activity.RESULT_OK, null);
        assertEquals(0, rowIcon(city));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aStationWithoutAnAddressShowsItsPlayersDialogAndPlaysNothing() throws Exception {
        tap("Harbour 881");
        // The dialog title is checked by its exact text, and no service is started.
        assertEquals("\u96f7\u9706881", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
