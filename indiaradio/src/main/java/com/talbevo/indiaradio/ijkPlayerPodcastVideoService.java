/*
 * Full-screen VideoView player for a podcast video with a standard MediaController; the screen
 * title comes from ExtraNotification and the source from ExtraURL.
 */
package com.talbevo.indiaradio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a podcast video (extra "ExtraURL") full screen. Ends with RESULT_OK when the video ends or
 * the user closes it.
 */
public class ijkPlayerPodcastVideoService extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ExtraNotification"));
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing here closes the screen as soon as the video ends.
                finish();
            }
        });
        // The result is set before playback starts, so closing early and reaching the end both
        // return RESULT_OK.
        setResult(RESULT_OK);
        videoView.setVideoPath(getIntent().getStringExtra("ExtraURL"));
        videoView.start();
    }
}
