/*
 * Shows the podcast list on a bare RecyclerView that is the whole content view. onCreate reads
 * favorites once per process, then loads the list JSON from RadioUtils.SERVER on a new thread and
 * hands the result back to the main thread. There showPodcasts either fills an adapter or toasts
 * the error. Tapping a row passes that podcast's fields as RSS_ extras to PodcastMainActivity, and
 * the options menu has one item, id 1, which opens the about screen.
 */
package com.talbevo.indiaradio;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbevo.indiaradio.classes.Podcast;
import com.talbevo.indiaradio.utils.RadioUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The start screen: the podcast list from the server. A tap opens the podcast's feed screen, the
 * menu leads to about.
 */
public class MainActivity extends AppCompatActivity implements PodcastClickListener {
    // PodcastFavoriteList.init appends, so it is read once per process.
    private static boolean favoritesRead;
    /**
     * Set in onCreate before the loader thread starts, so showPodcasts always finds it.
     */
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecyclerView = new RecyclerView(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        setContentView(mRecyclerView);
        if (!favoritesRead) {
            PodcastFavoriteList.init(this);
            favoritesRead = true;
        }
        // The download runs off the main thread because Android refuses network calls there; only
        // the runOnUiThread part touches views.
        new Thread(new Runnable() {
            public void run() {
                final List<Podcast> podcasts = loadPodcasts();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showPodcasts(podcasts);
                    }
                });
            }
        }).start();
    }

    private List<Podcast> loadPodcasts() {
        try (InputStream in = new URL(RadioUtils.SERVER + "/india/podcasts.json").openStream()) {
            // The \A delimiter makes the whole body one token, so next returns the full text in
            // one call.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            List<Podcast> podcasts = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // title and url are required: a missing one throws JSONException and the whole
                // list becomes null. id and category fall back to empty text, and img falls back
                // to null.
                podcasts.add(new Podcast(o.optString("id"), o.getString("title"), o.optString("category"),
                        o.optString("img", null), o.getString("url")));
            }
            return podcasts;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Null is the failure signal that showPodcasts checks for.
            return null;
        }
    }

    private void showPodcasts(List<Podcast> podcasts) {
        if (podcasts == null) {
            RadioUtils.toastlong(this, getString(R.string.error_podcasts));
            return;
        }
        RadioRecyclerPodcastAdapter adapter = new RadioRecyclerPodcastAdapter(this, podcasts);
        adapter.setClickListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view, Podcast podcast, int position) {
        Intent intent = new Intent(this, PodcastMainActivity.class);
        // These extra keys are what PodcastMainActivity is opened with; IndiaTest reads RSS_URL,
        // RSS_TITLE and RSS_CATEGORY back from the started intent.
        intent.putExtra("RSS_URL", podcast.getUrl());
        intent.putExtra("RSS_TITLE", podcast.getTitle());
        intent.putExtra("RSS_IMG", podcast.getImg());
        intent.putExtra("RSS_CATEGORY", podcast.getCategory());
        startActivity(intent);
    }

    @Override
    public void onLongClick(View view, Podcast podcast, int position) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 must match the check in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            startActivity(new Intent(this, about.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
