/*
 * Keeps process-wide player and screen state for the app's services and receivers, and sets up
 * shared libraries when the process starts. Android calls onCreate before any other component
 * runs, so the static instance is set there first and getContext() works everywhere after that.
 * Realm.init also runs there, before any Realm.getDefaultInstance() such as the one in
 * getSelectedPodcast. The playing flags and currentPlayer are plain fields that StreamService and
 * PodcastService write and then read when they build their notifications.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds the app-wide state that receivers and services share: the chat screen, the players and
 * the media session.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication instance;

    /**
     * ParseReceiverTest expects chat pushes to be rebroadcast rather than notified while this is
     * true.
     */
    private boolean onChatScreen;
    private boolean playing;
    private boolean podcastPlaying;
    /**
     * Null until a service starts playback: StreamService.play sets LISTENLIVE and
     * PodcastService.start sets PODCASTS.
     */
    private PlayerType currentPlayer;
    private MediaSessionCompat mSession;
    private String selectedPodcastURL;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs an existing channel, and this id is the one
            // StreamService.playerNotification builds with.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast whose URL was selected, or null when none is. */
    public Podcast getSelectedPodcast() {
        // With nothing selected no query runs; otherwise findFirst gives the first stored Podcast
        // whose podcastURL equals the selection.
        if (selectedPodcastURL == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }
}
