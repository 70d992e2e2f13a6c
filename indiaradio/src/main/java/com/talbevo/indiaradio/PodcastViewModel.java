/*
 * Holds the parsed article list of one feed and an error message as LiveData, both filled from a
 * worker thread. setUrl must be called before fetchFeed, which runs Parser.fetch on a new thread
 * and posts either the articles or an error text.
 */
package com.talbevo.indiaradio;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.prof.rssparser.Article;
import com.prof.rssparser.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the articles of one podcast feed across configuration changes. fetchFeed downloads and
 * parses the feed off the main thread; a failure goes to the snackbar message.
 */
public class PodcastViewModel extends ViewModel {
    private final MutableLiveData<List<Article>> articleList = new MutableLiveData<>();
    private final MutableLiveData<String> snackbar = new MutableLiveData<>();
    private String url;

    public LiveData<List<Article>> getArticleList() {
        return articleList;
    }

    public LiveData<String> getSnackbar() {
        return snackbar;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void fetchFeed() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // postValue is used instead of setValue because this runs off the main thread;
                    // observers still receive the list on the main thread.
                    articleList.postValue(new Parser().fetch(url));
                } catch (IOException e) {
                    e.printStackTrace();
                    snackbar.postValue("An error has occurred. Please try again.");
                }
            }
        }).start();
    }
}
