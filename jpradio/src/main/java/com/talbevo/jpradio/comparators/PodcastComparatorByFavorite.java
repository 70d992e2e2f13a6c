/*
 * Looks up each title in PodcastFavoriteList on every comparison, so the favourite state is read
 * live during the sort.
 */
package com.talbevo.jpradio.comparators;

import com.talbevo.jpradio.PodcastFavoriteList;
import com.talbevo.jpradio.classes.Podcast;

import java.util.Comparator;

/**
 * Favourite podcasts (kept by title in PodcastFavoriteList) before the others; equal otherwise,
 * so a stable sort keeps the earlier order inside each group.
 */
public class PodcastComparatorByFavorite implements Comparator<Podcast> {
    @Override
    public int compare(Podcast p1, Podcast p2) {
        boolean f1 = PodcastFavoriteList.isPodcastFavorite(p1.getTitle());
        boolean f2 = PodcastFavoriteList.isPodcastFavorite(p2.getTitle());
        // The arguments are reversed so true sorts first: a favourite p1 with a plain p2 gives
        // compare(false, true) = -1.
        return Boolean.compare(f2, f1);
    }
}
