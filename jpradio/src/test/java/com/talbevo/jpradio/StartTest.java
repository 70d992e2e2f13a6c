/*
 * Robolectric tests of the main radio list screen, run against StandInServer, whose per-path
 * request counts show whether a start downloaded the station list or reused what an earlier start
 * stored. Each test builds the activity, then polls with waitFor until the list or message it
 * needs appears, because results arrive only after the looper has run and real time has passed.
 * StartScreen also uses texts and loadedList.
 */
package com.talbevo.jpradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() {
        API2.SERVER = StandInServer.start();
    }

    /**
     * Polls up to 400 times: each round runs main-looper tasks due within 20 ms and then sleeps 30
     * ms, about 12 s of sleep at most. A final full idle runs anything posted when the condition
     * changed, and the assertion fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so its children are not searched.
        // Output is depth-first, with a parent's text before its children's.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static RecyclerView loadedList(RadioActivityRecyclerView a) throws InterruptedException {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Waiting for laid-out children as well as a non-empty adapter makes sure rows are bound,
        // so texts can find their labels.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void firstStartDownloadsTheListAndLaterStartsReadTheCache() throws Exception {
        int hits = StandInServer.hits("/jp/stations.json");
        RadioActivityRecyclerView a = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        RecyclerView list = loadedList(a);
        assertEquals(9, list.getAdapter().getItemCount());
        assertTrue(texts(list).toString(), texts(list).contains("Alpha Radio"));
        assertEquals(hits + 1, StandInServer.hits("/jp/stations.json"));

        // A second activity in the same test shares the first one's files and preferences, so it
        // shows the same 9 stations while the request count stays at hits + 1.
        RadioActivityRecyclerView again = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        assertEquals(9, loadedList(again).getAdapter().getItemCount());
        assertEquals(hits + 1, StandInServer.hits("/jp/stations.json"));
    }

    @Test
    public void aPendingListUpdateWhileARadioPlaysStillShowsTheList() throws Exception {
        // STATE is set before the activity is built so that its start sees 1, and the finally sets
        // it to 2 so later tests don't inherit 1.
        ijkPlayerRadioService.STATE = 1;
        try {
            RadioActivityRecyclerView a = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
            assertEquals(9, loadedList(a).getAdapter().getItemCount());
        } finally {
            ijkPlayerRadioService.STATE = 2;
        }
    }

    @Test
    public void fabTogglesGridAndRotationAddsAColumn() throws Exception {
        ActivityController<RadioActivityRecyclerView> c = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup();
        RadioActivityRecyclerView a = c.get();
        RecyclerView list = loadedList(a);
        a.findViewById(R.id.fab).performClick();
        waitFor(() -> list.getAdapter().getItemViewType(0) == 0);
        int columns = Integer.parseInt(a.getString(R.string.column_count));
        // Example: if column_count is 2, the grid has 2 spans in portrait and 3 after the
        // landscape change below. The second click returns to the list with one span and view type
        // 1.
        assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isGridView", false));

        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(landscape);
        // The list found before the change is read again, so this holds only if the activity keeps
        // its views through configurationChange.
        assertEquals(columns + 1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        a.findViewById(R.id.fab).performClick();
        waitFor(() -> list.getAdapter().getItemViewType(0) == 1);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void serverErrorShowsTheServerMessage() throws Exception {
        // The URL is committed under the jsonurl key before the activity is built, so this start
        // requests the /status/502 path.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.jsonurl), API2.SERVER + "/status/502").commit();
        RadioActivityRecyclerView a = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        TextView message = a.findViewById(R.id.activity_radio_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.error_server), message.getText().toString());
    }
}
