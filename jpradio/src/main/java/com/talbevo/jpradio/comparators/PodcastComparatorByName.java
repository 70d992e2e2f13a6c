/*
 * Compares titles with compareToIgnoreCase, so "abc" and "ABC" tie; both titles must be non-null.
 */
package com.talbevo.jpradio.comparators;

import com.talbevo.jpradio.classes.Podcast;

import java.util.Comparator;

/**
 * Podcasts by title, A to Z, ignoring case.
 */
public class PodcastComparatorByName implements Comparator<Podcast> {
    @Override
    public int compare(Podcast p1, Podcast p2) {
        return p1.getTitle().compareToIgnoreCase(p2.getTitle());
    }
}
