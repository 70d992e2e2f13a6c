/*
 * Static front over one process-wide StoredIds under the key "ownstations". init must run before
 * add or remove, since StoredIds only gets its preferences in load.
 */
package com.talbevo.jpradio;

import android.content.Context;

/**
 * The ids of the stations the user added; those stations live in own5.object.
 */
public class OwnList {
    private static final StoredIds own = new StoredIds("ownstations");

    public static void init(Context context) {
        own.load(context);
    }

    public static boolean isOwn(String id) {
        return own.contains(id);
    }

    public static void add(String id) {
        own.add(id);
    }

    public static void remove(String id) {
        own.remove(id);
    }
}
