/*
 * Foreground service that plays the live stream from the stream_url string resource with at most
 * one MediaPlayer. Play and stop commands create or release that player. The playing flag in
 * BrandedApplication, set once the stream starts, chooses the notification's button.
 * PodcastService also uses startPlayer and playerNotification: the first prepares a URL
 * asynchronously and starts it, and the second builds the one-button notification that sends a
 * broadcast to a given receiver.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream (the stream_url setting) in the foreground. Its notification's one button
 * stops or plays the stream through NotificationPlayerBroadcastReceiver.
 */
public class StreamService extends Service {

    private static final int NOTIFICATION_ID = 710;

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.keel710.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else if ("com.quarotor.keel710.ACTION_PLAYER_STOP".equals(action)) {
            stop();
        }
        // Right after play() the stream is still preparing, so this notification still offers
        // Play; onStarted redraws it with Stop.
        showNotification();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void play() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // A second play while a player exists only refreshes currentPlayer, so the stream never
        // runs twice.
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = startPlayer(getString(R.string.stream_url), () -> {
            BrandedApplication.getContext().setPlaying(true);
            showNotification();
        });
    }

    private void stop() {
        if (mediaPlayer != null) {
            // Stop releases the player entirely; the next play builds a fresh one and restarts the
            // stream.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(false);
    }

    private void showNotification() {
        startForeground(NOTIFICATION_ID, playerNotification(this, getString(R.string.app_name),
                BrandedApplication.getContext().isPlaying(), NotificationPlayerBroadcastReceiver.class));
    }

    /** A player that starts url once it is prepared, then runs onStarted; null when url can't be set. */
    static MediaPlayer startPlayer(String url, Runnable onStarted) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return null;
        }
        player.setOnPreparedListener(prepared -> {
            prepared.start();
            onStarted.run();
        });
        // Returns at once; when preparation finishes, the listener starts playback and runs
        // onStarted.
        player.prepareAsync();
        return player;
    }

    /** The player notification: Stop while playing, Play while not, sent to the given receiver. */
    static Notification playerNotification(Context context, String title, boolean playing, Class<?> receiver) {
        Intent intent = new Intent(context, receiver).setAction(playing
                ? "com.quarotor.keel710.BROADCAST_PLAYER_STOP" : "com.quarotor.keel710.BROADCAST_PLAYER_PLAY");
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. Request code 0 is shared,
        // but the action and receiver class keep the Stop, Play and per-service intents apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing while playing, so it can't be swiped away; once stopped it can be dismissed.
        return new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setOngoing(playing)
                .addAction(0, playing ? "Stop" : "Play", pendingIntent)
                .build();
    }
}
