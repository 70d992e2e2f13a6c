/*
 * Robolectric tests that run the India Radio screens against a local HTTP server started once for
 * the class; base holds its address, and every list, feed and episode URL is built from it. The
 * screens load on real background threads, so waitFor alternates idling the main looper with short
 * real sleeps until a condition holds, and row and firstLabel poll through it. The tests cover the
 * launcher list, the feed rows and their buttons, the service's stop broadcast, row recycling,
 * receiver cleanup on destroy and the about screen.
 */
package com.talbevo.indiaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbevo.indiaradio.utils.RadioUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IndiaTest {
    private static String base;

    @BeforeClass
    public static void server() {
        base = StandInServer.start();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds, each advancing the looper clock 50 ms and sleeping 20 ms of
        // real time for the worker threads, so a stuck condition fails after about 4 s of
        // sleeping.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Asserting after the loop turns a timeout into a test failure instead of a silent pass.
        assertTrue(done.getAsBoolean());
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        // A holder exists only after the adapter is set and a layout pass has placed that
        // position.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String firstLabel(RecyclerView list, int id) {
        // Returns null instead of throwing while row 0 is not yet bound, so it can be polled
        // inside waitFor.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder == null ? null : text(holder.itemView, id);
    }

    private static PodcastMainActivity openFeed() {
        return openFeed("/india/talk.xml", "Delhi Talk").setup().get();
    }

    /**
     * Returns the controller unstarted, so a test can choose setup or step through the lifecycle;
     * no RSS_IMG extra is passed.
     */
    private static ActivityController<PodcastMainActivity> openFeed(String path, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastMainActivity.class)
                .putExtra("RSS_URL", base + path).putExtra("RSS_TITLE", title)
                .putExtra("RSS_CATEGORY", "Talk");
        return Robolectric.buildActivity(PodcastMainActivity.class, intent);
    }

    @Test
    public void launcherShowsServerPodcastsAndTapOpensTheFeed() throws Exception {
        // MainActivity builds its list URL from RadioUtils.SERVER, so SERVER is pointed at this
        // server first.
        RadioUtils.SERVER = base;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's content view is the bare RecyclerView, which is the first child of
        // android.R.id.content.
        RecyclerView list = (RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Waiting for row 1 first ensures the list has loaded before the count is checked.
        View travel = row(list, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Delhi Talk", text(row(list, 0), R.id.item_podcast_title));
        assertEquals("Travel Video", text(travel, R.id.item_podcast_title));
        assertEquals("Travel", text(travel, R.id.item_podcast_category));
        travel.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PodcastMainActivity.class.getName(), next.getComponent().getClassName());
        // The feed URL comes from the url field of the server's list entry.
        assertEquals(base + "/feeds/video.xml", next.getStringExtra("RSS_URL"));
        assertEquals("Travel Video", next.getStringExtra("RSS_TITLE"));
        assertEquals("Travel", next.getStringExtra("RSS_CATEGORY"));
    }

    @Test
    public void launcherWithoutListToastsTheError() throws Exception {
        // An unknown path makes the list request fail, so loadPodcasts returns null and
        // showPodcasts toasts the error.
        RadioUtils.SERVER = base + "/missing";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cannot load the podcast list.", ShadowToast.getTextOfLatestToast());
        // Restores the working address in the static SERVER field.
        RadioUtils.SERVER = base;
    }

    @Test
    public void feedListsArticlesAndStreamStartsIndiasService() throws Exception {
        PodcastMainActivity a = openFeed();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        View first = row(list, 0);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Delhi Talk 3", text(first, R.id.title));
        // The date line carries the item's duration after the date.
        assertTrue(text(first, R.id.pubDate).endsWith("Duration: 26:15"));
        assertEquals("Stream", text(first, R.id.podcastStreamButton));
        first.findViewById(R.id.podcastStreamButton).performClick();
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(ijkPlayerRadioService.class.getName(), started.getComponent().getClassName());
        assertEquals("StartService", started.getAction());
        // The episode URL keeps its query string when it is passed to the service.
        assertEquals(base + "/feeds/episode.mp3?ep=d3", started.getStringExtra("ExtraURL"));
        // The button turns to Stop only after the screen marks the row as playing, which can take
        // further looper turns.
        waitFor(() -> "Stop".equals(firstLabel(list, R.id.podcastStreamButton)));
    }

    @Test
    public void serviceStopBroadcastClearsThePlayingRow() throws Exception {
        // These preset prefs make the feed open with row 0 already marked as playing, without the
        // screen starting any player.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("podcasting_url", base + "/feeds/episode.mp3?ep=d3")
                .putInt("podcasting_stream_pos", 0).putString("podcasting_title", "Delhi Talk").commit();
        PodcastMainActivity a = openFeed();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        assertEquals("Stop", text(row(list, 0), R.id.podcastStreamButton));
        Intent start = new Intent(a, ijkPlayerRadioService.class).setAction("StartService")
                .putExtra("ExtraURL", base + "/feeds/episode.mp3?ep=d3");
        // The service is started and destroyed directly; destroy runs onDestroy, which resets
        // STATE and sends NOTIF_STOP.
        ServiceController<ijkPlayerRadioService> service = Robolectric.buildService(ijkPlayerRadioService.class, start)
                .create().startCommand(0, 1);
        service.destroy();
        assertEquals(2, ijkPlayerRadioService.STATE);
        waitFor(() -> "Stream".equals(firstLabel(list, R.id.podcastStreamButton)));
        // Handling the stop broadcast also clears the stored podcasting_title.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("podcasting_title", null));
    }

    @Test
    public void anItemWithoutTypeOrDateIsListedStreamedAndDownloadedByItsExtension() throws Exception {
        // extras.xml has items without a media type or date; the first row must still stream and
        // download, chosen by its URL extension.
        PodcastMainActivity a = openFeed("/feeds/extras.xml", "Extras").setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        View first = row(list, 0);
        assertEquals("Extra 2", text(first, R.id.title));
        first.findViewById(R.id.podcastStreamButton).performClick();
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(base + "/feeds/episode.mp3?ep=x2", started.getStringExtra("ExtraURL"));
        row(list, 0).findViewById(R.id.podcastDownloadButton).performClick();
        // The download button reads Open once the file has been saved.
        waitFor(() -> "Open".equals(firstLabel(list, R.id.podcastDownloadButton)));
    }

    @Test
    public void aRecycledRowOfAnUnplayableItemShowsTheStreamButtonForAPlayableOne() throws Exception {
        PodcastMainActivity a = openFeed("/feeds/extras.xml", "Extras").setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Row 1 is an item the screen cannot play, so its Stream button is hidden.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.podcastStreamButton).getVisibility());
        PodcastArticleAdapter adapter = (PodcastArticleAdapter) list.getAdapter();
        PodcastArticleAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // Binding the unplayable item and then a playable one into the same holder checks that
        // onBindViewHolder resets every visibility and enabled state it changed.
        adapter.onBindViewHolder(holder, 1);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.podcastStreamButton.getVisibility());
        assertTrue(holder.podcastStreamButton.isEnabled());
        assertEquals(View.VISIBLE, holder.podcastMediaType.getVisibility());
    }

    @Test
    public void aClosedFeedScreenNoLongerHandlesTheStopBroadcast() throws Exception {
        ActivityController<PodcastMainActivity> c = openFeed("/india/talk.xml", "Delhi Talk").setup();
        RecyclerView list = c.get().findViewById(R.id.recycler_view);
        row(list, 0);
        boolean[] redrawn = {false};
        // The observer records any full data-set change that the stop broadcast would cause.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        c.pause().stop().destroy();
        // After destroy, the screen's receiver must be unregistered, so this broadcast reaches no
        // adapter.
        LocalBroadcastManager.getInstance(c.get()).sendBroadcast(new Intent(ijkPlayerRadioService.NOTIF_STOP));
        ShadowLooper.idleMainLooper();
        assertFalse(redrawn[0]);
    }

    @Test
    public void aboutShowsThisYearsCopyright() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item id 1 is the about entry that MainActivity adds.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(about.class, next).setup().get();
        // The year is computed at run time, so the expected text follows the current year.
        String copyright = "Copyright © " + Calendar.getInstance().get(Calendar.YEAR);
        TextView found = find(a.getWindow().getDecorView(), copyright);
        ((View) found.getParent()).performClick();
        assertEquals(copyright, ShadowToast.getTextOfLatestToast());
    }

    private static TextView find(View v, String text) {
        // Depth-first search for a TextView whose text equals the argument exactly; returns null
        // when none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
