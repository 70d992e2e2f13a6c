/*
 * Robolectric tests of how the main screen applies the status record from StandInServer, the ad
 * banner's date rule, the About page and the recordings list. Helpers seed state before an
 * activity starts: save writes serialized objects into the app's files directory, prefs edits the
 * default shared preferences, day builds yyyyMMdd strings, and drawer reads the Drawer by
 * reflection. Request counts from StandInServer.hits show which files a start fetched.
 */
package com.talbevo.jpradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.Drawer;
import com.talbevo.jpradio.classes.AppModel;
import com.talbevo.jpradio.classes.DataRecording;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @BeforeClass
    public static void server() {
        API2.SERVER = StandInServer.start();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 rounds, each idling the main looper and sleeping 50 ms, about 10 s in
        // all. Unlike StartTest.waitFor, there is no final idle before the check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar carries across month and year ends, so an offset of -1 on the first of a month
        // gives the last day of the previous month.
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    static void save(String file, Object o) throws Exception {
        // The file goes into the files directory the activity reads, so it must be written before
        // start() for the activity to see it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), file)))) {
            out.writeObject(o);
        }
    }

    static Drawer drawer(RadioActivityRecyclerView a) throws Exception {
        // getDeclaredField throws NoSuchFieldException if drawerResult is renamed, and
        // setAccessible lets the read succeed whatever the field's access.
        Field f = RadioActivityRecyclerView.class.getDeclaredField("drawerResult");
        f.setAccessible(true);
        return (Drawer) f.get(a);
    }

    static RadioActivityRecyclerView start() {
        return Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
    }

    static View find(View v, String text) {
        // Returns the first TextView, depth-first, whose text matches exactly, or null, in which
        // case the callers' getParent() throws.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aNewerStationListVersionReloadsTheListFromTheServer() throws Exception {
        // org.json accepts this record's unquoted keys and single quotes. The seeded record says
        // jsonversion 4 and the stations file holds an empty list; the start must then make
        // exactly one new stations.json request.
        save("json6.object", new ArrayList<>(Collections.singletonList(new AppModel(new JSONObject("{jsonversion:'4',"
                + "podcastversion:'3',appversion:'1',jsonurl:'NA',radiomsg:'',podcastmsg:'',message:'',randomplay:'50',"
                + "modx:'3',mody:'5',hitcount:'3',strategy:'1'}")))));
        save("stations4.object", new ArrayList<>());
        prefs().edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.updateradio), false).commit();
        int hits = StandInServer.hits("/jp/stations.json");
        RadioActivityRecyclerView a = start();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(hits + 1, StandInServer.hits("/jp/stations.json"));
        assertEquals("The station list has been updated", ShadowToast.getTextOfLatestToast());
        // The stored record now carries jsonversion 5 in place of the seeded 4.
        Object saved = new ObjectInputStream(new FileInputStream(new File(a.getFilesDir(), "json6.object"))).readObject();
        assertEquals("5", ((List<AppModel>) saved).get(0).getJsonversion());

        // a failed check keeps the previous record for the next start to compare with
        int offline = StandInServer.hits("/offline/jp/status.json");
        // Appending /offline sends this start's requests under another path. The wait ends once
        // its status request is counted, and the earlier json6.object must still exist. The
        // finally puts the plain base URL back for the other tests.
        API2.SERVER = StandInServer.start() + "/offline";
        try {
            start();
            waitFor(() -> StandInServer.hits("/offline/jp/status.json") == offline + 1);
            assertTrue(new File(a.getFilesDir(), "json6.object").exists());
        } finally {
            API2.SERVER = StandInServer.start();
        }
    }

    @Test
    public void theRecordsAdParametersLandInThePrefs() throws Exception {
        start();
        // The default 1 passed to getInt keeps the wait going while the key is absent, so the
        // other ad values are read only after the record has been applied.
        waitFor(() -> prefs().getInt("strategy", 1) == 2);
        assertEquals(40, prefs().getInt("randomplay", 0));
        assertEquals(4, prefs().getInt("modx", 0));
        assertEquals(6, prefs().getInt("mody", 0));
        assertEquals(2, prefs().getInt("hitcount", 0));
    }

    @Test
    public void theBannerHidesUpToAndIncludingTheNoAdsDate() {
        // day(0) is today's yyyyMMdd and day(-1) yesterday's, so the banner is gone on the stored
        // date itself and shows again once that date has passed.
        prefs().edit().putString("noAdsDate", day(0)).commit();
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
        prefs().edit().putString("noAdsDate", day(-1)).commit();
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void theAboutItemShowsThisYearsCopyrightAndOpensThePrivacyPolicy() throws Exception {
        RadioActivityRecyclerView main = start();
        // Passing true fires the drawer's click listener for the item with identifier 3005, and
        // the next started activity must be about.
        drawer(main).setSelection(3005, true);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(about.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(about.class, next).setup().get();
        View root = page.findViewById(android.R.id.content);
        String copyright = String.format(page.getString(R.string.copy_right), Calendar.getInstance().get(Calendar.YEAR));
        ((View) find(root, copyright).getParent()).performClick();
        assertEquals(copyright, ShadowToast.getTextOfLatestToast());
        ((View) find(root, page.getString(R.string.privacy)).getParent()).performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page.getString(R.string.privacyurl), view.getDataString());
    }

    @Test
    public void theRecordingsScreenListsTheFolderAndATapPlaysAFile() throws Exception {
        File dir = new File(RecordingsManager.getRecordDir());
        dir.mkdirs();
        new File(dir, "b.mp3").createNewFile();
        new File(dir, "a.mp3").createNewFile();
        RadioRecordings screen = Robolectric.buildActivity(RadioRecordings.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewStatistics);
        assertEquals(2, list.getAdapter().getCount());
        // The view is passed as null and the id as 0. Position 0 must be a.mp3 even though it was
        // created after b.mp3, as the ExtraURL check below shows.
        list.performItemClick(null, 0, 0);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ijkPlayerRadioLocal.class.getName(), service.getComponent().getClassName());
        assertEquals("LocalService", service.getAction());
        assertEquals(new File(dir, "a.mp3").getPath(), service.getStringExtra("ExtraURL"));

        // The extra named app_name plus RecordingFileName holds a file name that the screen leaves
        // out of its list, so only b.mp3 remains.
        Intent current = new Intent(screen, RadioRecordings.class)
                .putExtra(screen.getString(R.string.app_name) + screen.getString(R.string.RecordingFileName), "a.mp3");
        list = Robolectric.buildActivity(RadioRecordings.class, current).setup().get().findViewById(R.id.listViewStatistics);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("b.mp3", ((DataRecording) list.getAdapter().getItem(0)).Name);
    }
}
