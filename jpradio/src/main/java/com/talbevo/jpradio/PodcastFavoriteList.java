/*
 * Keeps favorite podcast ids in one static list, stored in default SharedPreferences as a single
 * comma-joined string. init must run before add or remove, because save writes through the
 * preferences it sets. isPodcastFavorite checks the in-memory list only. Each change is written
 * back at once.
 */
package com.talbevo.jpradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PodcastFavoriteList {
    private static final String PODCAST_FAVORITES_KEY = "podcastfavorites";
    private static final String PODCAST_FAVORITES_SEPARATOR = ",";
    private final static List<String> favorites = new ArrayList<>();

    private static SharedPreferences preferences;

    /**
     * Appends the stored ids to the static list without clearing it first. An id that itself
     * contains a comma would come back as several separate entries.
     */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences.contains(PODCAST_FAVORITES_KEY)){
            String favoritesString = preferences.getString(PODCAST_FAVORITES_KEY, "");
            String[] parts = favoritesString.split(PODCAST_FAVORITES_SEPARATOR);
            for(String part : parts){
                favorites.add(part);
            }
        }
    }

    private static void save() {
        SharedPreferences.Editor edit = preferences.edit();
        // An empty list removes the key instead of storing an empty string, so init then loads
        // nothing.
        if(favorites.size() > 0){
            edit.putString(PODCAST_FAVORITES_KEY, TextUtils.join(PODCAST_FAVORITES_SEPARATOR, favorites.toArray()));
        } else {
            edit.remove(PODCAST_FAVORITES_KEY);
        }
        // commit writes synchronously before returning, unlike apply.
        edit.commit();
    }

    public static boolean isPodcastFavorite(String uuid) {
        return favorites.contains(uuid);
    }

    /**
     * Adding an id that is already present changes nothing and skips the write.
     */
    public static void add(String uuid) {
        if (!isPodcastFavorite(uuid)) {
            favorites.add(uuid);
            save();
        }
    }

    /**
     * List.remove drops one match per call, so the loop repeats until every copy of the id is
     * gone. The list is saved even when the id was not present.
     */
    public static void remove(String uuid) {
        while(isPodcastFavorite(uuid)){
            favorites.remove(uuid);
        }
        save();
    }
}
