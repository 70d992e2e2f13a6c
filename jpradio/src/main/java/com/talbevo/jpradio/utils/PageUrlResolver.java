package com.talbevo.jpradio.utils;

import android.content.Context;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a station's web page and returns the stream it names: the source of its audio player,
 * else the first http(s) address in the page that ends like a stream or a playlist.
 * Returns "" when the page can't be read or names none.
 */
public class PageUrlResolver implements UrlResolver {
    private static final String TAG = "PageUrlResolver";
    private static final Pattern STREAM = Pattern.compile(
            "https?://[^\\s\"'<>]+?\\.(?:mp3|aac|ogg|m3u8|m3u|pls|asx|xspf)(?:\\?[^\\s\"'<>]*)?",
            Pattern.CASE_INSENSITIVE);
    private final Context mContext;

    public PageUrlResolver(Context context) {
        this.mContext = context;
    }

    @Override
    public String resolve(String url) {
        try {
            String page = Jsoup.connect(url).ignoreContentType(true).execute().body();
            Document doc = Jsoup.parse(page, url);
            Element player = doc.select("audio[src], audio source[src], video[src], video source[src]").first();
            if (player != null) {
                return player.absUrl("src");
            }
            Matcher m = STREAM.matcher(page);
            if (m.find()) {
                return m.group();
            }
        } catch (Exception e) {
            Log.w(TAG, "No stream found at " + url, e);
        }
        return "";
    }
}
