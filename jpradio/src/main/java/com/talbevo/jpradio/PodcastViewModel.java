/*
 * A caller sets the feed url, observes the two LiveData and calls fetchFeed. Each call starts a
 * new thread, and its result or error message is posted back, so observers get it on the main
 * thread.
 */
package com.talbevo.jpradio;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.prof.rssparser.Article;
import com.prof.rssparser.Parser;

import java.util.List;

/**
 * Keeps the articles of one podcast feed across configuration changes. fetchFeed downloads and
 * parses the feed off the main thread; a failure is posted to the snackbar data instead.
 */
public class PodcastViewModel extends ViewModel {

    private String url;
    private final MutableLiveData<List<Article>> articleListLive = new MutableLiveData<>();
    private final MutableLiveData<String> snackbar = new MutableLiveData<>();

    public LiveData<List<Article>> getArticleList() {
        return articleListLive;
    }

    public LiveData<String> getSnackbar() {
        return snackbar;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void fetchFeed() {
        // Copied at call time, so a later setUrl doesn't change a fetch already running; if setUrl
        // was never called, feedUrl is null.
        final String feedUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    articleListLive.postValue(new Parser().fetch(feedUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                    snackbar.postValue("An error has occurred. Please try again.");
                }
            }
        }).start();
    }
}
