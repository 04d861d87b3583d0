/*
 * Foreground service that plays one podcast with MediaPlayer and handles play, pause and jump
 * commands. Each start command becomes an action on the single player, and then the notification
 * is redrawn from the podcastPlaying flag it shares with BrandedApplication. A remote play, or a
 * play with no player loaded, reloads the podcast selected in BrandedApplication. Pause keeps the
 * player, so a later play resumes at the same position. The static helpers build Android Auto's
 * playlist and podcast lists from Realm and send them through the given Result.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast in the foreground. Its notification's one button pauses or resumes
 * it through NotificationPodcastPlayerBroadcastReceiver.
 */
public class PodcastService extends Service {

    /**
     * Differs from StreamService's 710, so the two players' notifications don't replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 711;
    private static final int JUMP_MILLIS = 30000;

    private MediaPlayer mediaPlayer;
    private String title;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes an empty action and a null action becomes the text "null". Neither
        // matches a case, so only the notification is redrawn.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals("com.quarotor.keel710.ACTION_PLAYER_PLAY_REMOTE")
                || (action.equals("com.quarotor.keel710.ACTION_PLAYER_PLAY") && mediaPlayer == null)) {
            start(BrandedApplication.getContext().getSelectedPodcast());
        } else if (mediaPlayer != null) {
            switch (action) {
                case "com.quarotor.keel710.ACTION_PLAYER_PLAY":
                    // Resumes a paused player from the position where it stopped.
                    mediaPlayer.start();
                    BrandedApplication.getContext().setPodcastPlaying(true);
                    break;
                case "com.quarotor.keel710.ACTION_PLAYER_STOP":
                    // Pauses rather than releases, unlike StreamService.stop, so the position is
                    // kept for the next play.
                    mediaPlayer.pause();
                    BrandedApplication.getContext().setPodcastPlaying(false);
                    break;
                case "com.quarotor.keel710.ACTION_PLAYER_BACKWARD":
                    seekBy(-JUMP_MILLIS);
                    break;
                case "com.quarotor.keel710.ACTION_PLAYER_FORWARD":
                    seekBy(JUMP_MILLIS);
                    break;
            }
        }
        // Runs for every command, including ignored ones, so the service stays in the foreground
        // with a button that matches podcastPlaying.
        showNotification();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Plays the podcast from its start, in place of whatever was loaded. */
    private void start(Podcast podcast) {
        // Releasing first stops any podcast already loaded and clears podcastPlaying, which stays
        // false until the new player is prepared.
        release();
        if (podcast == null) {
            return;
        }
        title = podcast.getTitle();
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // Null when the URL can't be set as a data source; mediaPlayer then stays null and a later
        // play tries again.
        mediaPlayer = StreamService.startPlayer(podcast.getPodcastURL(), () -> {
            BrandedApplication.getContext().setPodcastPlaying(true);
            showNotification();
        });
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        BrandedApplication.getContext().setPodcastPlaying(false);
    }

    /** Moves the position by millis, kept within the podcast. */
    private void seekBy(int millis) {
        // Example with a 100000 ms podcast: forward from 90000 gives min(100000, 120000) = 100000,
        // and backward from 10000 gives max(0, -20000) = 0.
        mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + millis)));
    }

    private void showNotification() {
        startForeground(NOTIFICATION_ID, StreamService.playerNotification(this,
                title != null ? title : getString(R.string.app_name),
                BrandedApplication.getContext().isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class));
    }

    /** Android Auto's podcast list: one browsable item per playlist, by its playlistId. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm,
            RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        // Appends after any items already in the caller's list, and decodes the same icon again
        // for each playlist.
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(new MediaItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getPlaylistId())
                    .setTitle(playlist.getTitle())
                    .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts))
                    .build(), MediaItem.FLAG_BROWSABLE));
        }
        // The realm is closed only after the loop has read every item, and then the list is sent.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** A playlist's podcasts for Android Auto: one playable item each, by its podcastId. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm,
            String playlistId, List<MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            mediaItems.add(new MediaItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(podcast.getPodcastId())
                    .setTitle(podcast.getTitle())
                    .build(), MediaItem.FLAG_PLAYABLE));
        }
        // Closing comes after the loop because results from a closed Realm can't be read.
        realm.close();
        result.sendResult(mediaItems);
    }
}
