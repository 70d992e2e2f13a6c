/*
 * Mirrors one preference string as a list in memory. load fills the list from the stored text, and
 * add and remove rewrite the whole text after each real change. Every method is synchronized on
 * the instance, so the list and its write stay in step across threads.
 */
package com.talbevo.jpradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of station ids kept as one comma-joined preference string, read again by each load.
 */
class StoredIds {
    private final String key;
    private final List<String> ids = new ArrayList<>();
    private SharedPreferences preferences;

    StoredIds(String key) {
        this.key = key;
    }

    synchronized void load(Context context) {
        // load must come before add and remove, because both write through preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ids.clear();
        String joined = preferences.getString(key, "");
        // A missing key reads as no ids; a stored "12,-34" loads as two ids.
        if (!joined.isEmpty()) {
            ids.addAll(Arrays.asList(joined.split(",")));
        }
    }

    synchronized boolean contains(String id) {
        return ids.contains(id);
    }

    synchronized void add(String id) {
        if (!ids.contains(id)) {
            ids.add(id);
            preferences.edit().putString(key, TextUtils.join(",", ids)).commit();
        }
    }

    synchronized void remove(String id) {
        if (ids.remove(id)) {
            preferences.edit().putString(key, TextUtils.join(",", ids)).commit();
        }
    }
}
