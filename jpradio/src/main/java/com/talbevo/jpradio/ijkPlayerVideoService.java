package com.talbevo.jpradio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays the ExtraURL of its intent full screen in a VideoView. It returns RESULT_OK when the video
 * ends or the user closes it. STATE follows the radio service's codes: 3 connecting, 1 playing,
 * 2 stopped.
 */
public class ijkPlayerVideoService extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static int STATE = 2;
    public static int GROP = -1;
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        setTitle(getIntent().getStringExtra("ExtraNotification"));
        mVideoView = new VideoView(this);
        setContentView(mVideoView);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        STATE = 3;
        mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("ExtraURL")));
        mVideoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        STATE = 1;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, R.string.error_playradio, Toast.LENGTH_SHORT).show();
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        STATE = 2;
        super.onDestroy();
    }
}
