/*
 * Swaps the operands of the name comparison, giving Z to A, while names equal ignoring case still
 * tie at 0.
 */
package com.talbevo.jpradio.comparators;

import com.talbevo.jpradio.classes.StationModel;

import java.util.Comparator;

/**
 * Stations in reverse name order, ignoring case.
 */
public class StationModelsComparatorByNameDescending implements Comparator<StationModel> {
    @Override
    public int compare(StationModel a, StationModel b) {
        return b.getName().compareToIgnoreCase(a.getName());
    }
}
