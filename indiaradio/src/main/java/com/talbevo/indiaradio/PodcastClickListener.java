package com.talbevo.indiaradio;

import android.view.View;

import com.talbevo.indiaradio.classes.Podcast;

// interface class
public interface PodcastClickListener {

    // Regular click
    void onClick(View view, Podcast podcast, int position);

    // Long click
    void onLongClick(View view, Podcast podcast, int position);

}
