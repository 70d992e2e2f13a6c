package com.talbevo.jpradio;

import static com.talbevo.jpradio.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.talbevo.jpradio.classes.DataRecording;
import com.talbevo.jpradio.classes.StationModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private RadioActivityRecyclerView a;
    private RecyclerView list;

    /**
     * The server is started once for the class. Its address goes into API2.SERVER before any
     * activity is built, so every download hits it.
     */
    @BeforeClass
    public static void server() {
        API2.SERVER = StandInServer.start();
    }

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the list load has begun
        // by the time loadedList waits on it.
        a = Robolectric.buildActivity(RadioActivityRecyclerView.class).setup().get();
        list = StartTest.loadedList(a);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        // Reads the adapter's filtered list rather than the visible rows, so stations scrolled off
        // screen still count and the order is the sort order.
        for (StationModel s : ((RadioRecyclerAdapter) list.getAdapter()).filteredstationsArray) out.add(s.getName());
        return out;
    }

    private void drawer(long id, String... expected) throws Exception {
        // A bare drawer item carrying only the identifier is enough because the handler is given
        // the item directly, bypassing the drawer's own views.
        a.onItemClick(null, 0, new SecondaryDrawerItem().withIdentifier(id));
        waitFor(() -> names().equals(Arrays.asList(expected)));
    }

    /** Opens the drawer and taps the item with the identifier in the drawer's own list. */
    private void tapDrawerItem(long id) throws Exception {
        Drawer d = StatusTest.drawer(a);
        d.getDrawerLayout().openDrawer(d.getSlider(), false);
        // Opening, scrolling and clicking each post work to the main looper, so it is idled after
        // every step.
        ShadowLooper.idleMainLooper();
        int pos = d.getPosition(id);
        // The row must be scrolled into view first, because findViewHolderForAdapterPosition
        // returns null for a row that is not laid out and the click would then fail.
        d.getRecyclerView().scrollToPosition(pos);
        ShadowLooper.idleMainLooper();
        d.getRecyclerView().findViewHolderForAdapterPosition(pos).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<StationModel> own() throws Exception {
        // Reads back the whole own-station list the activity serialises. The cast is unchecked, so
        // a file holding another type fails only when its elements are used.
        File f = new File(a.getFilesDir(), RadioActivityRecyclerView.SELIALIZE_TO_OWNFILE);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (List<StationModel>) in.readObject();
        }
    }

    @Test
    public void drawerItemsFilterAndAStarredStationComesFirst() throws Exception {
        // Stars the third row, City TV in the default alphabetical order. That is why the
        // unfiltered list at the end of this drawer sequence starts with City TV.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.station_fav).performClick();
        drawer(10, "City TV");
        drawer(12, "Alpha Radio", "Bay FM", "Delta Web", "Echo Kyoto", "Fuji Net", "Gamma Jazz", "Harbour 881", "NHK World");
        drawer(13, "City TV");
        drawer(2003, "Delta Web", "Echo Kyoto");
        drawer(14, "NHK World");
        drawer(11, "City TV", "Alpha Radio", "Bay FM", "Delta Web", "Echo Kyoto", "Fuji Net", "Gamma Jazz", "Harbour 881", "NHK World");

        // The download count is taken before item 3002 and must then grow by exactly one, which
        // shows that item fetches the station list again.
        int downloads = StandInServer.hits("/jp/stations.json");
        tapDrawerItem(3002);
        waitFor(() -> StandInServer.hits("/jp/stations.json") == downloads + 1);
        tapDrawerItem(3004);
        assertEquals(removeads.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        File dir = new File(RecordingsManager.getRecordDir());
        // The recording file is created before the recordings screen opens, so that screen's list
        // finds it as its first entry.
        dir.mkdirs();
        new File(dir, "morning.mp3").createNewFile();
        tapDrawerItem(3006);
        ShadowActivity.IntentForResult recordings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RadioActivityRecyclerView.BACK_FROM_RECORDINGS, recordings.requestCode);
        // The recordings screen is built from the intent the list screen launched, so it gets the
        // same extras the real launch would.
        RadioRecordings screen = Robolectric.buildActivity(RadioRecordings.class, recordings.intent).setup().get();
        ListView files = screen.findViewById(R.id.listViewStatistics);
        assertEquals("morning.mp3", ((DataRecording) files.getAdapter().getItem(0)).Name);
    }

    @Test
    public void ownStationIsAddedEditedWhileFilteredAndRemoved() throws Exception {
        // Item 3001 opens the add-station screen for a result. Its intent is reused to build each
        // add attempt and to hand the result back.
        a.onItemClick(null, 0, new SecondaryDrawerItem().withIdentifier(3001));
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        addstation add = Robolectric.buildActivity(addstation.class, intent).setup().get();
        add.findViewById(R.id.addstation_save).performClick();
        // Saving with an empty name only toasts. No result is checked and nothing is added.
        assertEquals(a.getString(R.string.addstation_wrongname), ShadowToast.getTextOfLatestToast());
        for (String name : new String[]{"Mine", "NHK Mine"}) {
            add = Robolectric.buildActivity(addstation.class, intent).setup().get();
            ((EditText) add.findViewById(R.id.addstation_name)).setText(name);
            ((EditText) add.findViewById(R.id.addstation_url)).setText("http://localhost:8089/icy/play/stream.mp3");
            add.findViewById(R.id.addstation_save).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
            // The result is delivered to the list screen by hand, as the system would after the
            // add screen finishes.
            shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        }
        // Eleven is the nine server stations plus the two own ones, and own stations are listed
        // first.
        waitFor(() -> names().size() == 11 && names().get(0).equals("Mine"));

        // edited while the list shows only one of the two own stations
        drawer(14, "NHK Mine", "NHK World");
        // Under this filter the first row is NHK Mine, which is entry 1 in the own-station file.
        // The edit therefore has to reach the right file entry even though list and file positions
        // differ. The positive action of the long-press dialog opens the edit dialog.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.input_name)).setText("NHK Mine edited");
        ((EditText) edit.findViewById(R.id.input_url)).setText("http://localhost:8089/play/list.pls");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Mine stays at index 0 and is untouched. The edited entry keeps an empty image, bitrate
        // "32" and type "radio".
        StationModel edited = own().get(1);
        assertEquals(Arrays.asList("Mine", "NHK Mine edited", "http://localhost:8089/play/list.pls", "", "32", "radio"),
                Arrays.asList(own().get(0).getName(), edited.getName(), edited.getUrl(), edited.getImg(), edited.getBitrate(), edited.getType()));
        drawer(11, "Mine", "NHK Mine edited", "Alpha Radio", "Bay FM", "City TV", "Delta Web", "Echo Kyoto", "Fuji Net", "Gamma Jazz", "Harbour 881", "NHK World");

        // The first row is now Mine. The negative action of its long-press dialog removes it,
        // leaving one own station in the file.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(1, own().size());
        drawer(11, "NHK Mine edited", "Alpha Radio", "Bay FM", "City TV", "Delta Web", "Echo Kyoto", "Fuji Net", "Gamma Jazz", "Harbour 881", "NHK World");
    }

    @Test
    public void descendingSortAndSearch() throws Exception {
        // Descending order puts NHK World, alphabetically last, at the top.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_descending));
        waitFor(() -> names().get(0).equals("NHK World"));
        MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        // Expanding search brings up the progress view. The test waits for it to go away before
        // typing.
        waitFor(() -> a.findViewById(R.id.activity_radio_progress).getVisibility() == View.GONE);
        SearchView view = (SearchView) search.getActionView();
        View field = view.findViewById(androidx.appcompat.R.id.search_src_text);
        field.requestFocus();
        // The field is focused both in the view and in the activity's shadow before the query is
        // submitted.
        shadowOf(a).setCurrentFocus(field);
        // Submitting "kyoto" matches two stations, and they arrive in descending order.
        view.setQuery("kyoto", true);
        waitFor(() -> names().equals(Arrays.asList("Echo Kyoto", "Delta Web")));
        // Clearing the query without submitting restores the nine server stations. Own stations
        // added by another test are not present, because each test starts with fresh app data.
        view.setQuery("", false);
        waitFor(() -> names().size() == 9);
        assertFalse(names().contains("Mine"));
    }
}
