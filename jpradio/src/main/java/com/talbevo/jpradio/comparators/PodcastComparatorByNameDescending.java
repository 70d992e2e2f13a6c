/*
 * Swaps the operands of the ascending comparison; titles equal ignoring case still return 0, which
 * keeps their order in a stable sort.
 */
package com.talbevo.jpradio.comparators;

import com.talbevo.jpradio.classes.Podcast;

import java.util.Comparator;

/**
 * Podcasts by title, Z to A, ignoring case.
 */
public class PodcastComparatorByNameDescending implements Comparator<Podcast> {
    @Override
    public int compare(Podcast p1, Podcast p2) {
        return p2.getTitle().compareToIgnoreCase(p1.getTitle());
    }
}
