/*
 * Maps a URL's extension to a MIME type, preferring the local TYPES table of podcast media types
 * and falling back to Android's MimeTypeMap.
 */
package com.talbevo.indiaradio.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guesses a MIME type from the file extension of a URL: the media types podcasts use first, then
 * the system's table. Null when the URL has no known extension.
 */
public class MimeTypesTools {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("aac", "audio/aac");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("opus", "audio/ogg");
        TYPES.put("wav", "audio/x-wav");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("m4v", "video/x-m4v");
        TYPES.put("mov", "video/quicktime");
        TYPES.put("webm", "video/webm");
        TYPES.put("3gp", "video/3gpp");
    }

    public static String getMimeType(Context context, String url) {
        if (url == null) return null;
        // Query and fragment are cut first. For example, /feeds/episode.mp3?ep=d3 becomes
        // /feeds/episode.mp3, whose extension mp3 gives audio/mpeg.
        String path = url.split("[?#]")[0];
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, as in /a.b/file, so such a path has
        // no extension.
        if (dot < 0 || dot < path.lastIndexOf('/')) return null;
        // Locale.US keeps lower-casing independent of the device language, so MP3 maps the same as
        // mp3.
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        String type = TYPES.get(ext);
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
