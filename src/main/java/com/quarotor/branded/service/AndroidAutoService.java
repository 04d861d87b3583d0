/*
 * Exposes the app's audio to car and other media-browser clients through a media session and a
 * browsable media tree. onCreate creates or reuses an application-wide MediaSessionCompat,
 * publishes its token and installs a callback; mSession stays null until that runs. Browsing
 * starts at a fixed root whose children are a playable live-stream item and, when Realm holds any
 * playlists, a browsable podcasts node; deeper levels are handed to PodcastService helpers.
 * Session commands and media keys become intents with action strings, started through
 * startForegroundService on StreamService or PodcastService, chosen from the application's current
 * player type.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Compared against the action string in onCustomAction, where each one maps to a backward or
     * forward jump intent for PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * mController and mSession are assigned in setupMediaSession, so neither is usable before
     * onCreate has run.
     */
    protected MediaControllerCompat mController;
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Ids of the browse tree: the root is returned by onGetRoot, the live id is recognised by
     * playAndroidAuto, and the podcasts id by onLoadChildren. onLoadChildren treats any other id
     * as a podcast parent, and playAndroidAuto treats it as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";


    /**
     * super.onCreate runs first so the browser service is initialised before the session token is
     * set on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {

        // Names the nested receiver as the component for media-button broadcasts aimed at the new
        // session.
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());


        Intent mediaPlayerIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call resolves to the same
        // PendingIntent and only refreshes its extras.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Reuse the application-wide session if one already exists
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        }else{
            mSession = BrandedApplication.getContext().getmSession();
        }

        // The controller is built from whichever session was chosen above, new or shared.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // Both flags route hardware media keys and transport controls to mMediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


        // An inactive session would not receive media-button or transport commands.
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        // Publishing the token lets connected browser clients control this session.
        setSessionToken(mSessionToken);
        // Set last, and on a reused shared session this replaces any callback installed earlier.
        mSession.setCallback(mMediaSessionCallback);
    }


    /**
     * Every client gets the same root and no extras, whatever package or uid it reports.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Branches on parentMediaId: the root, the podcasts node, or any other id, which is taken as a
     * podcast.
     */
    @Override
    public void onLoadChildren(final String parentMediaId, final Result<List<MediaBrowserCompat.MediaItem>> result) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        // The playlists are queried on every call and sorted by title. The root branch only checks
        // their count, and the podcasts branch passes them on.
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        // For example, with 0 stored playlists the root yields just "Listen Live", and with 3
        // playlists it yields "Listen Live" followed by "Podcasts".
        if(parentMediaId.equals(ROOT_MEDIA_ID)){

            MediaDescriptionCompat.Builder listenLiveMdcBuilder = new MediaDescriptionCompat.Builder();
            listenLiveMdcBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);

            listenLiveMdcBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));

            listenLiveMdcBuilder.setTitle("Listen Live");

            // FLAG_PLAYABLE means choosing this item reaches onPlayFromMediaId with
            // LISTEN_LIVE_MEDIA_ID.
            MediaBrowserCompat.MediaItem listenLiveMediaItem =
                    new MediaBrowserCompat.MediaItem(listenLiveMdcBuilder.build(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

            mediaItems.add(listenLiveMediaItem);

            if(playlists.size() > 0){
                MediaDescriptionCompat.Builder podcastMdcBuilder = new MediaDescriptionCompat.Builder();
                podcastMdcBuilder.setMediaId(PODCASTS_MEDIA_ID);

                podcastMdcBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));

                podcastMdcBuilder.setTitle("Podcasts");

                // FLAG_BROWSABLE means choosing this item triggers onLoadChildren with
                // PODCASTS_MEDIA_ID.
                MediaBrowserCompat.MediaItem podcastsMediaItem =
                        new MediaBrowserCompat.MediaItem(podcastMdcBuilder.build(),
                                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                mediaItems.add(podcastsMediaItem);


            }

            // The items here are built from constants and resources rather than Realm objects, so
            // the instance can be closed before the result is sent.
            realm.close();
            result.sendResult(mediaItems);

        }else if(parentMediaId.equals(PODCASTS_MEDIA_ID)){
            // The open Realm instance and the unsent result are both passed to the helper along
            // with the playlists.
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists,  mediaItems,this);

        }else{
            //Check for a podcast id
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId,  mediaItems,this);

        }

    }




    /**
     * Every play-type command tracks a "play" analytics event, and pause or stop tracks "pause",
     * but only when the device is in car UI mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            // onPlay resumes whichever player the application currently marks as current, not a
            // particular media id.
            System.out.println("PLAY");
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }

        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }

        }

        // The stop command is logged with the same "pause" label as onPause.
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }

        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);

            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            // playAndroidAuto starts the live stream or a podcast, depending on the id.
            playAndroidAuto(mediaId);
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }

        }

        // The query is not used; a search simply resumes the current player.
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);

            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // Action strings other than the two constants are ignored.
        @Override
        public void onCustomAction (String action, Bundle extras) {
            super.onCustomAction(action, extras);
            if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)){
                Intent playIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, playIntent);
            }else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)){
                Intent playIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, playIntent);
            }
        }

        // Only key-down events are acted on. Returning false without calling super means other
        // keys, such as next, get no default handling here.
        @Override
        public boolean onMediaButtonEvent(Intent intent) {

            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (ke.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // Toggles on the application's isPlaying flag. These presses are
                            // always tracked, labelled "lock screen", with no car-mode check.
                            if(BrandedApplication.getContext().isPlaying()){
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            }else{
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            stopAndroidAuto();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumeAndroidAuto();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopAndroidAuto();
                            return true;

                    }
                }
            }

            return false;
        }

    };






    /**
     * The live id starts StreamService directly. Any other id is looked up as a Podcast, and
     * nothing is played if no row matches.
     */
    private void playAndroidAuto(String mediaId) {

        if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)){
            System.out.println("SHOULD PLAY LISTEN LIVE");

            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }else{

            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if(podcast != null){

                // The URL is stored first so that getSelectedPodcast can resolve a podcast from
                // it. The play intent is sent only when that lookup is non-null.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                if(BrandedApplication.getContext().getSelectedPodcast() != null){
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent playIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, playIntent);
                }
            }
            realm.close();
        }

    }


    /**
     * Sends the same play action to whichever service is current; any player type other than
     * PODCASTS falls through to StreamService.
     */
    private void resumeAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS){
            Intent playIntent = new Intent(this, PodcastService.class);
            playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }else{
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }
    }
    /**
     * Sends stop only when the current player also reports that it is playing, so a stop for an
     * idle player sends no intent at all.
     */
    private void stopAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent playIntent = new Intent(this, PodcastService.class);
            playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, playIntent);
        }else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()){
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, playIntent);
        }
    }



    /**
     * Position is always 0 and speed 1.0. The playing state advertises only ACTION_STOP, and the
     * stopped state only ACTION_PLAY.
     */
    protected void toggleMediaPlaybackState(boolean isPlayingState) {
        PlaybackStateCompat playbackState;

        if (isPlayingState) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }

        // Pass the state to the MediaSession.
        mSession.setPlaybackState(playbackState);
    }



    /**
     * The session was created with this receiver's component name. It ignores broadcasts with
     * other actions and those without a key event.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();

                System.out.println(action);


            } catch (Exception e) {

            }

            // abortBroadcast only has effect on an ordered broadcast, where it keeps
            // lower-priority receivers from getting the key event.
            abortBroadcast();
        }
    }
}
