/*
 * Keeps a process-wide list of favourite podcast titles in a static field and persists it in the
 * default shared preferences as one comma-joined string. init must run first, because it sets the
 * preferences that save relies on and loads the stored titles. add and remove then change the list
 * and write it back at once.
 */
package com.talbevo.indiaradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PodcastFavoriteList {

    private static final List<String> favorites = new ArrayList<>();

    private static final String PODCAST_FAVORITES_KEY = "podcastfavorites";
    private static final String PODCAST_FAVORITES_SEPARATOR = ",";

    private static SharedPreferences preferences;

    public static void init(Context context) {

        // preferences variable also holds the list of favorites
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.contains(PODCAST_FAVORITES_KEY)) {

            String[] array = preferences.getString(PODCAST_FAVORITES_KEY, "").split(PODCAST_FAVORITES_SEPARATOR);

            for (String station : array) {
                favorites.add(station);
            }

        }

    }

    private static void save() {

        SharedPreferences.Editor editor = preferences.edit();

        // An empty list removes the key rather than storing an empty value, so a later init finds
        // no key and loads nothing.
        if (favorites.size() > 0) {

            editor.putString(PODCAST_FAVORITES_KEY, TextUtils.join(PODCAST_FAVORITES_SEPARATOR, favorites.toArray()));

        } else {

            editor.remove(PODCAST_FAVORITES_KEY);

        }

        // commit writes synchronously and blocks until the preferences are stored.
        editor.commit();

    }

    public static boolean isPodcastFavorite(String podcastTitle) {
        return favorites.contains(podcastTitle);
    }

    public static void add(String podcastTitle) {

        if (!isPodcastFavorite(podcastTitle)) {

            favorites.add(podcastTitle);

            save();

        }

    }

    public static void remove(String podcastTitle) {

        // The loop drops every copy of the title, because List.remove deletes only the first
        // match; save runs even when nothing was removed.
        while (isPodcastFavorite(podcastTitle)) {

            favorites.remove(podcastTitle);

        }

        save();

    }

}
