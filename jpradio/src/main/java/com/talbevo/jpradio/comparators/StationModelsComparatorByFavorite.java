/*
 * Reads FavoriteList by station id on each comparison. The arguments are passed b then a, so a
 * favourite a with a plain b returns -1 and goes first.
 */
package com.talbevo.jpradio.comparators;

import com.talbevo.jpradio.FavoriteList;
import com.talbevo.jpradio.classes.StationModel;

import java.util.Comparator;

/**
 * Favourite stations before the others; equal otherwise, so a stable sort keeps the earlier order.
 */
public class StationModelsComparatorByFavorite implements Comparator<StationModel> {
    @Override
    public int compare(StationModel a, StationModel b) {
        return Boolean.compare(FavoriteList.isFavorite(b.getId()), FavoriteList.isFavorite(a.getId()));
    }
}
