/*
 * Stand-in for the download library's helpers, written from the apps' calls.
 */
package ir.siaray.downloadmanagerplus.utils;

import java.text.DecimalFormat;

public class Utils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** A size for people, e.g. 1536 -> "1.5 KB"; 0 or less -> "0 B". */
    public static String readableFileSize(long size) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + UNITS[unit];
    }
}
