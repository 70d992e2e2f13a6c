/*
 * Started service that owns at most one MediaPlayer. Each StartService command releases the old
 * player, prepares the new URL asynchronously and starts it in onPrepared. Completion, a playback
 * error and a failed setup all call stopSelf, so onDestroy is the one place that releases the
 * player, resets STATE and sends NOTIF_STOP. Other actions and null intents are ignored, and
 * binding returns no binder.
 */
package com.talbevo.indiaradio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the stream of a "StartService" intent (extra "ExtraURL") with MediaPlayer. When it stops,
 * for whatever reason, it sends the local broadcast NOTIF_STOP so the screens clear their playing
 * row.
 */
public class ijkPlayerRadioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String NOTIF_STOP = "com.talbevo.indiaradio.RadioActivity.NOTIF_STOP";
    /**
     * 2 stopped, 12 playing a podcast.
     */
    public static int STATE = 2;
    private MediaPlayer player;

    public static void stopService(Context context) {
        context.stopService(new Intent(context, ijkPlayerRadioService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "StartService".equals(intent.getAction())) {
            // Releasing first means a second StartService replaces the playing stream instead of
            // running two players.
            release();
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            try {
                player.setDataSource(intent.getStringExtra("ExtraURL"));
                player.prepareAsync();
                // STATE becomes 12 as soon as preparing starts, before any audio plays.
                STATE = 12;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service with a null intent if
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopSelf();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        STATE = 2;
        // Sent after STATE is reset, so a receiver that reads STATE already sees 2.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NOTIF_STOP));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
