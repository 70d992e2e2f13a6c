/*
 * Only passes the context and row layout to ArrayAdapter, so each DataRecording is shown through
 * ArrayAdapter's default binding of its toString text.
 */
package com.talbevo.jpradio;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.talbevo.jpradio.classes.DataRecording;

/**
 * The rows of the recordings screen: each recording's file name in a list_item_recording row.
 */
public class ItemAdapterRecordings extends ArrayAdapter<DataRecording> {

    public ItemAdapterRecordings(Context context, int resource) {
        super(context, resource);
    }
}
