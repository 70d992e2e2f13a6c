/*
 * Static front for one shared StoredIds named favorites; every method forwards to it, so all
 * screens see the same set of starred ids.
 */
package com.talbevo.jpradio;

import android.content.Context;

/**
 * The ids of the stations the user starred. init must run before add or remove.
 */
public class FavoriteList {
    private static final StoredIds favorites = new StoredIds("favorites");

    public static void init(Context context) {
        favorites.load(context);
    }

    public static boolean isFavorite(String id) {
        return favorites.contains(id);
    }

    public static void add(String id) {
        favorites.add(id);
    }

    public static void remove(String id) {
        favorites.remove(id);
    }
}
