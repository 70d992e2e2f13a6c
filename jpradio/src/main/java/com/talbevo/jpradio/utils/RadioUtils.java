package com.talbevo.jpradio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talbevo.jpradio.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: dates, toasts, URL and file names, ICY titles.
 */
public class RadioUtils {
    private static final int[] COLORS = {R.color.md_red_500, R.color.md_pink_500, R.color.md_purple_500,
            R.color.md_indigo_500, R.color.md_blue_500, R.color.md_teal_500, R.color.md_green_500,
            R.color.md_orange_500, R.color.md_brown_500, R.color.md_blue_grey_500};

    /**
     * Today as yyyyMMdd digits, the form the noAdsDate pref is compared in.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * A colour resource picked by index, so the same index always gets the same colour.
     */
    public static int getRandomColor(int i) {
        return COLORS[Math.abs(i) % COLORS.length];
    }

    public static void toastlong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void toastshort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void logmsg(Context context, String msg) {
        Log.i(context.getPackageName(), msg);
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isCorrectUrl(String url) {
        return URLUtil.isNetworkUrl(url) && Uri.parse(url).getHost() != null;
    }

    /**
     * The text between the first open and the next close delimiter after "StreamTitle=", e.g.
     * "StreamTitle='A - B';" with ' and ; gives "A - B".
     */
    public static String getIcySong(String icy, String open, String close) {
        if (icy == null) return "";
        int start = icy.indexOf("StreamTitle=");
        start = icy.indexOf(open, start < 0 ? 0 : start);
        if (start < 0) return icy.trim();
        int end = icy.indexOf(open + close, start + 1);
        if (end < 0) end = icy.indexOf(close, start + 1);
        if (end < 0) end = icy.length();
        return icy.substring(start + open.length(), end).trim();
    }

    /**
     * A URL in the one form used for playing, file names and comparisons: trimmed, spaces escaped.
     */
    public static String getUrlfromUrl(String url) {
        return url.trim().replace(" ", "%20");
    }

    /**
     * The last path segment of a URL, without its query.
     */
    public static String getFileNameFromURL(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || path.isEmpty()) return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void goToSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks for the storage permission when it is missing; true when it is already granted.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    public static String mapNetworkTypeToName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Unknown";
        }
    }
}
