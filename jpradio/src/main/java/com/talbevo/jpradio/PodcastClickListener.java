/*
 * Callback for taps and long presses on a Podcast row at a given position.
 */
package com.talbevo.jpradio;

import android.view.View;

import com.talbevo.jpradio.classes.Podcast;

public interface PodcastClickListener {
    void onClick(View v, Podcast item, int position);
    void onLongClick(View v, Podcast item, int position);
}
