package com.talbevo.jpradio.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Guesses a MIME type from the file extension of a url, for feeds whose enclosure type is
 * missing or names neither audio nor video.
 */
public class MimeTypesTools {

    /**
     * The type for the url's extension, or null when it has none or the extension is unknown.
     */
    public static String getMimeType(Context context, String url) {
        if (url == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(RadioUtils.getUrlfromUrl(url));
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
