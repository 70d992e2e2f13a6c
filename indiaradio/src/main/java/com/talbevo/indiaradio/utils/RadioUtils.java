/*
 * Static helpers with no state besides SERVER, which is public and writable so that tests can
 * point the app at their own server.
 */
package com.talbevo.indiaradio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: dates, toasts, URL and file names.
 */
public class RadioUtils {
    /**
     * The app's one setting for its outside address (podcast list and feeds).
     */
    public static String SERVER = "http://localhost:8089";

    /**
     * Today as yyyyMMdd digits, the form the noAdsDate pref is compared in.
     */
    public static String getCurrentDate() {
        // A new SimpleDateFormat is made per call because instances of that class must not be
        // shared across threads.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static void toastlong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void toastshort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void logmsg(Context context, String msg) {
        // Logs at info level, tagged with the app's package name.
        Log.i(context.getPackageName(), msg);
    }

    /**
     * A URL in the one form used for playing, file names and comparisons: trimmed, spaces escaped.
     */
    public static String getUrlfromUrl(String url) {
        // url must not be null. Only spaces are escaped; every other character passes through
        // unchanged.
        return url.trim().replace(" ", "%20");
    }

    /**
     * The last path segment of a URL, without its query.
     */
    public static String getFileNameFromURL(String url) {
        // Uri.getPath drops the query, so .../feeds/episode.mp3?ep=d3 yields episode.mp3; a path
        // that ends in a slash yields empty text.
        String path = Uri.parse(url).getPath();
        if (path == null || path.isEmpty()) return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void goToSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-activity context, such as a service or the application, start the
        // settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
