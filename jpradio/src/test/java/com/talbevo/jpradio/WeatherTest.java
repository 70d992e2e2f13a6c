/*
 * Robolectric tests of the weather panel in the main screen's drawer, run against StandInServer
 * with StatusTest's waitFor and prefs. openDrawer must run first: it starts the activity, opens
 * the drawer without animation and sets the activity and slider fields that text and searchCity
 * read. Tests compare the /weather request count before and after. searchCity drives the city
 * dialog by typing into its first EditText and pressing the positive button.
 */
package com.talbevo.jpradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talbevo.jpradio.StatusTest.prefs;
import static com.talbevo.jpradio.StatusTest.waitFor;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mikepenz.materialdrawer.Drawer;

import java.util.Date;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    RadioActivityRecyclerView activity;
    View slider;

    @BeforeClass
    public static void server() {
        API2.SERVER = StandInServer.start();
    }

    void openDrawer() throws Exception {
        activity = StatusTest.start();
        Drawer drawer = StatusTest.drawer(activity);
        drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
        // Idling the looper runs the work posted by opening, so the slider's views are current
        // when read.
        ShadowLooper.idleMainLooper();
        slider = drawer.getSlider();
    }

    String text(int id) {
        return ((TextView) slider.findViewById(id)).getText().toString();
    }

    void waitForCity(String place) throws InterruptedException {
        waitFor(() -> text(R.id.todayLocation).equals(place));
    }

    void searchCity(String city) {
        slider.findViewById(R.id.refreshIcon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findEditText returns null when the dialog holds no EditText, and then setText throws.
        findEditText(dialog.getWindow().getDecorView()).setText(city);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEditText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void openingTheDrawerShowsTheWeatherOfTheCity() throws Exception {
        int hits = StandInServer.hits("/weather");
        openDrawer();
        waitForCity("Tokyo, JP");
        assertEquals(hits + 1, StandInServer.hits("/weather"));
        assertEquals("18 \u00b0C", text(R.id.todayTemperature));
        assertEquals("Range: 16\u00b0C/20.5\u00b0C", text(R.id.todayTempRange));
        assertEquals("Broken clouds", text(R.id.todayDescription));
        assertEquals("Wind: 3.6 m/s \u2191", text(R.id.todayWind));
        assertEquals("Humidity: 64 %", text(R.id.todayHumidity));
        assertEquals(35.69f, prefs().getFloat("latitude", 0), 0.001f);
        assertEquals(139.69f, prefs().getFloat("longitude", 0), 0.001f);
        // Sunrise and sunset follow the device's time format, so the expected strings are built
        // with that same format instead of being fixed.
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);
        assertEquals("Sunrise: " + time.format(new Date(1700000000000L)), text(R.id.todaySunrise));
        assertEquals("Sunset: " + time.format(new Date(1700036000000L)), text(R.id.todaySunset));
        assertEquals(activity.getString(R.string.weather_cloudy), text(R.id.todayIcon));
        long saved = prefs().getLong("lastUpdate", -1);
        // lastUpdate must have been written during this test, within 60000 ms of now.
        assertTrue(System.currentTimeMillis() - saved < 60000);
        assertEquals(activity.getString(R.string.last_update, RadioActivityRecyclerView.formatTimeWithDayIfNotToday(activity, saved)),
                text(R.id.lastUpdate));
    }

    @Test
    public void anOpenWithinFiveMinutesShowsTheCachedAnswerWithoutARequest() throws Exception {
        // The \\A delimiter makes Scanner return the whole resource as one token.
        String osaka = new Scanner(getClass().getResourceAsStream("/server/weather/osaka.json"), "UTF-8").useDelimiter("\\A").next();
        // Saved 4 * 60 * 1000 = 240000 ms ago, this answer is recent enough that opening the
        // drawer shows Osaka without a /weather request.
        prefs().edit().putString("lastToday", osaka).putLong("lastUpdate", System.currentTimeMillis() - 4 * 60 * 1000).commit();
        int hits = StandInServer.hits("/weather");
        openDrawer();
        waitForCity("Osaka, JP");
        assertEquals("Light rain (0.5 mm)", text(R.id.todayDescription));
        assertEquals("Wind: 5.1 m/s \u2199", text(R.id.todayWind));
        assertEquals(hits, StandInServer.hits("/weather"));
    }

    @Test
    public void theCityDialogFetchesANewCityAndIgnoresAnEmptyField() throws Exception {
        openDrawer();
        waitForCity("Tokyo, JP");
        int hits = StandInServer.hits("/weather");
        // An empty name leaves the city preference at Tokyo. The count rises by only one over both
        // searches, so the empty one sent no request.
        searchCity("");
        assertEquals("Tokyo", prefs().getString("city", null));
        searchCity("Osaka");
        waitForCity("Osaka, JP");
        assertEquals(hits + 1, StandInServer.hits("/weather"));
        assertEquals("Osaka", prefs().getString("city", null));
    }

    @Test
    public void anUnknownCityLeavesThePanelAndTellsTheUser() throws Exception {
        openDrawer();
        waitForCity("Tokyo, JP");
        // The failed lookup only shows msg_city_not_found in a toast, and the panel keeps Tokyo
        // and its temperature.
        searchCity("Atlantis");
        waitFor(() -> activity.getString(R.string.msg_city_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tokyo, JP", text(R.id.todayLocation));
        assertEquals("18 \u00b0C", text(R.id.todayTemperature));
    }
}
