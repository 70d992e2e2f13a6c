/*
 * Stand-in for the download library's log helper, written from the apps' calls.
 */
package ir.siaray.downloadmanagerplus.utils;

public class Log {

    private static final String TAG = "DownloadManagerPlus";

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }
}
