/*
 * Compares station names with compareToIgnoreCase, so names that differ only in case tie; names
 * must be non-null.
 */
package com.talbevo.jpradio.comparators;

import com.talbevo.jpradio.classes.StationModel;

import java.util.Comparator;

/**
 * Stations in name order, ignoring case.
 */
public class StationModelsComparatorByName implements Comparator<StationModel> {
    @Override
    public int compare(StationModel a, StationModel b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
