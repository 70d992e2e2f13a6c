/*
 * Callback for taps on an article row's download and stream buttons.
 */
package com.talbevo.jpradio;

import android.view.View;

import com.prof.rssparser.Article;

public interface PodcastItemClickListener {
    void onDownloadClick(View v, Article item, int position);
    void onStreamClick(View v, Article item, int position);
}
