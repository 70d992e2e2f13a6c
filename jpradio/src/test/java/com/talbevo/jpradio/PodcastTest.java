package com.talbevo.jpradio;

import static com.talbevo.jpradio.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.talbevo.jpradio.classes.Podcast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    @BeforeClass
    public static void server() {
        API2.SERVER = StandInServer.start();
    }

    /** Like StartTest.waitFor, but lets the main looper's clock run, so list re-layouts happen. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing the clock 50 ms and sleeping 50 ms of real time, about
        // 10 seconds in all. It ends by asserting the condition, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static PodcastMainActivity feed(String path) {
        return feedScreen(path).get();
    }

    private static ActivityController<PodcastMainActivity> feedScreen(String path) {
        // RSS_IMG is empty here, and RSS_TITLE also appears in the downloaded file name checked
        // later.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastMainActivity.class)
                .putExtra("RSS_URL", API2.SERVER + path).putExtra("RSS_TITLE", "Morning Talk")
                .putExtra("RSS_IMG", "").putExtra("RSS_CATEGORY", "News");
        return Robolectric.buildActivity(PodcastMainActivity.class, intent).setup();
    }

    private static RecyclerView rows(PodcastMainActivity p) throws InterruptedException {
        RecyclerView list = p.findViewById(R.id.recycler_view);
        // Waits for both an adapter and at least one laid-out child, because a row view lookup
        // before the first layout returns null.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The view of a row once the list has laid out its latest change. */
    private static View row(RecyclerView list, int position) {
        // Idling first runs any pending layout. Without it, findViewHolderForAdapterPosition can
        // return null for a row that has just changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Button button(RecyclerView list, int position, int id) {
        return row(list, position).findViewById(id);
    }

    private static List<String> titles(RecyclerView list) {
        // Titles come from the adapter's filtered list, in the order shown.
        return ((RadioRecyclerPodcastAdapter) list.getAdapter()).filteredstationsArray.stream()
                .map(Podcast::getTitle).collect(Collectors.toList());
    }

    @Test
    public void podcastListPutsFavouritesFirstAndCategoriesFilterIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the favourite is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("podcastfavorites", "World News Japan").commit();
        RadioActivityRecyclerView a = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerViewPodcast);
        // the first start loads the podcasts too, so a category works before the list was opened
        waitFor(() -> list.getAdapter() != null);
        a.onItemClick(null, 0, new SecondaryDrawerItem().withIdentifier(5000)); // News
        // The News category holds two podcasts, and the favourite is listed first.
        waitFor(() -> titles(list).size() == 2 && list.getChildCount() > 0);
        assertEquals(Arrays.asList("World News Japan", "Morning Talk"), titles(list));

        // Row 1 is Morning Talk. Tapping it opens the feed screen with that podcast's feed address
        // and title.
        row(list, 1).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PodcastMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(API2.SERVER + "/feeds/audio.xml", started.getStringExtra("RSS_URL"));
        assertEquals("Morning Talk", started.getStringExtra("RSS_TITLE"));

        // Item 4001 shows all five podcasts: the favourite first, then the rest alphabetically.
        a.onItemClick(null, 0, new SecondaryDrawerItem().withIdentifier(4001));
        waitFor(() -> titles(list).size() == 5);
        assertEquals(Arrays.asList("World News Japan", "Kitchen Comedy", "Morning Talk", "Night Music", "Travel Video"), titles(list));
        // texts() reads the rendered views, confirming the row really appears and not just the
        // adapter entry.
        assertTrue(texts(list).contains("Kitchen Comedy"));
    }

    @Test
    public void feedScreenListsArticlesWithDatesAndDurations() throws Exception {
        PodcastMainActivity p = feed("/feeds/audio.xml");
        RecyclerView list = rows(p);
        // The audio feed has 15 episodes, all listed.
        assertEquals(15, list.getAdapter().getItemCount());
        String duration = p.getString(R.string.podcast_duration);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Morning Talk 15"));
        // Dates are shown as day/month/year. The two lines show each duration kept in its feed
        // form, one as minutes:seconds and one with hours.
        assertTrue(shown.toString(), shown.contains("16/03/2020\n" + duration + ": 26:05"));
        assertTrue(shown.toString(), shown.contains("09/03/2020\n" + duration + ": 00:24:42"));
        assertTrue(shown.toString(), shown.contains("Talk, Japan"));
    }

    @Test
    public void streamStartsTheServiceAndTheRowOffersStop() throws Exception {
        PodcastMainActivity p = feed("/feeds/audio.xml");
        RecyclerView list = rows(p);
        // Row 0 is the newest episode, number 15 in its URL.
        button(list, 0, R.id.podcastStreamButton).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ijkPlayerRadioService.class.getName(), service.getComponent().getClassName());
        assertEquals("StartService", service.getAction());
        assertEquals(API2.SERVER + "/feeds/episode.mp3?ep=15", service.getStringExtra("ExtraURL"));
        // Only the streaming row switches its label to stop. Row 1 keeps the stream label.
        waitFor(() -> p.getString(R.string.podcast_stop).equals(button(list, 0, R.id.podcastStreamButton).getText().toString()));
        assertEquals(p.getString(R.string.podcast_stream), button(list, 1, R.id.podcastStreamButton).getText().toString());

        // A NOTIF_STOP broadcast switches the label back to stream.
        LocalBroadcastManager.getInstance(p).sendBroadcast(new Intent("com.talbevo.jpradio.RadioActivity.NOTIF_STOP"));
        waitFor(() -> p.getString(R.string.podcast_stream).equals(button(list, 0, R.id.podcastStreamButton).getText().toString()));
    }

    @Test
    public void untypedEnclosurePlaysAsAudioByItsExtension() throws Exception {
        PodcastMainActivity p = feed("/feeds/audio.xml");
        RecyclerView list = rows(p);
        // The plus button scrolls ten rows, so row 10 is laid out before its button is looked up.
        p.findViewById(R.id.podcast_button_plus).performClick();
        button(list, 10, R.id.podcastStreamButton).performClick(); // type application/octet-stream
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(API2.SERVER + "/feeds/episode.mp3?ep=5", service.getStringExtra("ExtraURL"));
    }

    @Test
    public void anItemWithoutTypeOrDateIsListedStreamedAndDownloadedByItsExtension() throws Exception {
        PodcastMainActivity p = feed("/feeds/extras.xml");
        RecyclerView list = rows(p);
        // Row 0 of the extras feed is Extra 2, an item with no type or date.
        assertEquals("Extra 2", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        button(list, 0, R.id.podcastStreamButton).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(API2.SERVER + "/feeds/episode.mp3?ep=x2", service.getStringExtra("ExtraURL"));
        button(list, 0, R.id.podcastDownloadButton).performClick();
        waitFor(() -> p.getString(R.string.podcast_open).equals(button(list, 0, R.id.podcastDownloadButton).getText().toString()));
    }

    @Test
    public void aRecycledRowOfAnUnplayableItemShowsTheStreamButtonForAPlayableOne() throws Exception {
        RecyclerView list = rows(feed("/feeds/extras.xml"));
        // Row 1 hides its stream button. Binding one holder first to row 1 and then to row 0
        // checks that a bind fully restores the button's visibility and enabled state, and the
        // media-type view.
        assertEquals(View.INVISIBLE, button(list, 1, R.id.podcastStreamButton).getVisibility());
        PodcastArticleAdapter adapter = (PodcastArticleAdapter) list.getAdapter();
        PodcastArticleAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 1);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.podcastStreamButton.getVisibility());
        assertTrue(holder.podcastStreamButton.isEnabled());
        assertEquals(View.VISIBLE, holder.podcastMediaType.getVisibility());
    }

    @Test
    public void aClosedFeedScreenNoLongerHandlesTheStopBroadcast() throws Exception {
        ActivityController<PodcastMainActivity> c = feedScreen("/feeds/audio.xml");
        RecyclerView list = rows(c.get());
        // A one-element array lets the anonymous observer set a flag the test can read.
        boolean[] redrawn = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        // If the destroyed screen still handled the broadcast, its adapter would notify onChanged.
        c.pause().stop().destroy();
        LocalBroadcastManager.getInstance(c.get()).sendBroadcast(new Intent("com.talbevo.jpradio.RadioActivity.NOTIF_STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(redrawn[0]);
    }

    @Test
    public void videoItemOpensTheVideoPlayerForResult() throws Exception {
        PodcastMainActivity p = feed("/feeds/video.xml");
        RecyclerView list = rows(p);
        button(list, 0, R.id.podcastStreamButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(ijkPlayerPodcastVideoService.class.getName(), started.intent.getComponent().getClassName());
        // Video episodes open the player with request code 11, passing the episode address.
        assertEquals(11, started.requestCode);
        assertEquals(API2.SERVER + "/feeds/video.mp4?ep=3", started.intent.getStringExtra("ExtraURL"));
    }

    @Test
    public void downloadThenOpenGoesThroughTheFileProvider() throws Exception {
        PodcastMainActivity p = feed("/feeds/audio.xml");
        RecyclerView list = rows(p);
        button(list, 0, R.id.podcastDownloadButton).performClick();
        // The download is complete once the button's label changes to open.
        waitFor(() -> p.getString(R.string.podcast_open).equals(button(list, 0, R.id.podcastDownloadButton).getText().toString()));

        button(list, 0, R.id.podcastDownloadButton).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertEquals("com.talbevo.jpradio.fileProvider", view.getData().getAuthority());
        // The expected name joins the episode date 16/03/2020 as 20200316, the title without its
        // space, and the enclosure's file name.
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/20200316_MorningTalk_episode.mp3"));
    }

    @Test
    public void moveButtonsScrollByTenAndStayInsideTheList() throws Exception {
        PodcastMainActivity p = feed("/feeds/audio.xml");
        RecyclerView list = rows(p);
        // Each pair is a button and the row that must then be visible. Plus goes from 0 to 10, and
        // plus again stops at 14, the last of 15 rows. Minus goes back to 4, top goes to 0, minus
        // at 0 stays at 0, and bottom goes to 14.
        int[][] steps = {{R.id.podcast_button_plus, 10}, {R.id.podcast_button_plus, 14}, {R.id.podcast_button_minus, 4},
                {R.id.podcast_button_top, 0}, {R.id.podcast_button_minus, 0}, {R.id.podcast_button_bottom, 14}};
        for (int[] step : steps) {
            p.findViewById(step[0]).performClick();
            waitFor(() -> {
                LinearLayoutManager m = (LinearLayoutManager) list.getLayoutManager();
                // Only checks that the target row is visible, not that it is the first visible
                // row.
                return m.findFirstVisibleItemPosition() <= step[1] && step[1] <= m.findLastVisibleItemPosition();
            });
        }
    }

    @Test
    public void noNetworkShowsTheDialogAndOkCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Counted before the screen opens, so an unchanged count proves no feed was requested
        // without a network.
        int hits = StandInServer.hits("/feeds/");
        PodcastMainActivity p = feed("/feeds/audio.xml");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.alert_no_network), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the no-network dialog finishes the screen.
        assertTrue(p.isFinishing());
        assertEquals(hits, StandInServer.hits("/feeds/"));
    }
}
