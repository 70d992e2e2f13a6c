/*
 * Asks OwnList by id on each comparison, b before a, so own stations sort first. Before
 * OwnList.init the id list is empty, so no station counts as own.
 */
package com.talbevo.jpradio.comparators;

import com.talbevo.jpradio.OwnList;
import com.talbevo.jpradio.classes.StationModel;

import java.util.Comparator;

/**
 * Own stations before the others; equal otherwise, so a stable sort keeps the earlier order.
 */
public class StationModelsComparatorByOwn implements Comparator<StationModel> {
    @Override
    public int compare(StationModel a, StationModel b) {
        return Boolean.compare(OwnList.isOwn(b.getId()), OwnList.isOwn(a.getId()));
    }
}
