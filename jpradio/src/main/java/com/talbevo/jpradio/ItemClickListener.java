/*
 * Each callback receives the touched view, its StationModel and the row position.
 */
package com.talbevo.jpradio;

import android.view.View;

import com.talbevo.jpradio.classes.StationModel;

/**
 * Callbacks for a tap or long press on a station row, with its position.
 */
public interface ItemClickListener {
    void onClick(View v, StationModel item, int position);
    void onLongClick(View v, StationModel item, int position);
}
