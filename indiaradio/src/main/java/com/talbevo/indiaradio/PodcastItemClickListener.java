/*
 * Receives download and stream button clicks from podcast rows, with the row's article and
 * position.
 */
package com.talbevo.indiaradio;

import android.view.View;

import com.prof.rssparser.Article;

// interface class
public interface PodcastItemClickListener {

    void onDownloadClick(View view, Article article, int position);
    void onStreamClick(View view, Article article, int position);

}
