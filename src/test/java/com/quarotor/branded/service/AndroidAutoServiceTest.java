package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.SentResult;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The service as Android creates it, called as a car's media browser and its session call it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared application state: the current player, the playing flags and the selected podcast,
     * which the tests set to choose what a command should start.
     */
    private final BrandedApplication branded = BrandedApplication.getContext();
    private AndroidAutoService service;
    /**
     * The service's own callback object, so a call here is handled exactly as a command from a
     * connected controller would be.
     */
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() {
        // create() runs the service's onCreate, which must happen before the callback field below
        // is read.
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
        // Robolectric does not pass a controller's transport controls on to the session.
        session = ReflectionHelpers.getField(service, "mMediaSessionCallback");
    }

    /**
     * Adds two playlists, Morning and Evening, each with one podcast whose ids are built from the
     * title, such as list-Morning and pod-Morning.
     */
    private void store() {
        Realm realm = Realm.getDefaultInstance();
        // copyToRealm throws outside a transaction, so both titles go in under one transaction
        // that is committed at the end.
        realm.beginTransaction();
        for (String title : new String[] {"Morning", "Evening"}) {
            PodcastPlaylist playlist = new PodcastPlaylist();
            playlist.setPlaylistId("list-" + title);
            playlist.setTitle(title);
            realm.copyToRealm(playlist);
            Podcast podcast = new Podcast();
            podcast.setPodcastId("pod-" + title);
            podcast.setPlaylistId(playlist.getPlaylistId());
            podcast.setTitle(title + " show");
            podcast.setPodcastURL("http://127.0.0.1/" + title + ".mp3");
            realm.copyToRealm(podcast);
        }
        realm.commitTransaction();
    }

    /**
     * Encodes each item as id:title:playable or id:title:browsable so that a whole level compares
     * as one list; result.sent is read right after the call, so this relies on the service sending
     * its result before onLoadChildren returns.
     */
    private List<String> children(String parentId) {
        SentResult<List<MediaItem>> result = new SentResult<>();
        service.onLoadChildren(parentId, result);
        List<String> titles = new ArrayList<>();
        for (MediaItem item : result.sent) {
            titles.add(item.getMediaId() + ":" + item.getDescription().getTitle() + (item.isPlayable() ? ":playable" : ":browsable"));
        }
        return titles;
    }

    private String started() {
        // getNextStartedService removes the intent it returns, so each call sees only intents
        // started since the previous call, and it gives null when there are none.
        Intent intent = shadowOf(app).getNextStartedService();
        // Keeps the action from its 22nd character on, giving names such as ACTION_PLAYER_PLAY
        // next to a class name relative to the package, such as .service.StreamService.
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getAction().substring(21);
    }

    @Test
    public void browsesLiveStreamPlaylistsAndPodcasts() {
        String root = service.onGetRoot("car", 0, null).getRootId();
        // With nothing stored, the root offers only the live stream and no Podcasts folder.
        assertEquals(List.of("listenLiveMediaId:Listen Live:playable"), children(root));

        store();
        assertEquals(List.of("listenLiveMediaId:Listen Live:playable", "podcastsMediaId:Podcasts:browsable"), children(root));
        // Evening comes before Morning even though Morning was stored first, so the service orders
        // playlists rather than keeping insertion order.
        assertEquals(List.of("list-Evening:Evening:browsable", "list-Morning:Morning:browsable"), children("podcastsMediaId"));
        // Only the podcast whose playlistId matches the parent id is listed.
        assertEquals(List.of("pod-Evening:Evening show:playable"), children("list-Evening"));
    }

    @Test
    public void playsFromMediaId() {
        store();
        session.onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals(".service.StreamService ACTION_PLAYER_PLAY", started());

        session.onPlayFromMediaId("pod-Morning", null);
        // A podcast id starts the podcast service with the remote-play action and also records
        // that podcast as the selected one.
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY_REMOTE", started());
        assertEquals("Morning show", branded.getSelectedPodcast().getTitle());

        session.onPlayFromMediaId("unknown", null);
        // null here means the unknown id started nothing, because started() already consumed the
        // two earlier intents.
        assertNull(started());
    }

    @Test
    public void transportFollowsTheCurrentPlayerAndLogsInTheCar() {
        branded.setCurrentPlayer(PlayerType.PODCASTS);
        session.onPlay();
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY", started());
        // Outside car mode, play logs no analytics event.
        assertEquals(0, ShadowLog.getLogsForTag("FirebaseAnalytics").size());

        app.getSystemService(UiModeManager.class).enableCarMode(0);
        branded.setCurrentPlayer(PlayerType.LISTENLIVE);
        session.onPlayFromSearch("news", null);
        assertEquals(".service.StreamService ACTION_PLAYER_PLAY", started());
        // After car mode is enabled, the same kind of play is logged with source android auto.
        assertEquals("streaming_player action=play source=android auto", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void stopsOnlyAPlayingPlayerAndHandlesButtonsAndJumps() {
        branded.setCurrentPlayer(PlayerType.LISTENLIVE);
        session.onPause();
        // Pause while nothing is playing starts no service.
        assertNull(started());
        branded.setPlaying(true);
        session.onStop();
        assertEquals(".service.StreamService ACTION_PLAYER_STOP", started());

        branded.setCurrentPlayer(PlayerType.PODCASTS);
        branded.setPodcastPlaying(true);
        session.onPause();
        // Pause on a playing podcast sends the stop action, just as onStop does for the stream.
        assertEquals(".service.PodcastService ACTION_PLAYER_STOP", started());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        branded.setPlaying(false);
        assertTrue(session.onMediaButtonEvent(button));
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY", started());
        // The play/pause button is taken as play because setPlaying(false), even though
        // podcastPlaying is still true; get(0) is this line because the stop calls above logged
        // nothing under that tag.
        assertEquals("streaming_player action=play source=lock screen", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        // The receiver named on the session, as the system delivers a media button to it, ends the ordered broadcast.
        List<Intent> after = new ArrayList<>();
        IntentFilter lower = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // A priority below the receiver named on the session means this receiver gets the button
        // only if the higher one lets the broadcast go on.
        lower.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                after.add(intent);
            }
        }, lower);
        app.sendOrderedBroadcast(button, null);
        // Delivery of the ordered broadcast is queued on the main looper, so it has to be run
        // before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(after.isEmpty());

        session.onCustomAction("jumpBack30", null);
        assertEquals(".service.PodcastService ACTION_PLAYER_BACKWARD", started());
        session.onCustomAction("jumpForward30", null);
        assertEquals(".service.PodcastService ACTION_PLAYER_FORWARD", started());
    }

    @Test
    public void playbackStateAndSharedSession() {
        service.toggleMediaPlaybackState(true);
        PlaybackStateCompat state = service.mSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // While playing, only stop is offered, and once stopped only play is, with no pause or
        // skip actions in either state.
        assertEquals(PlaybackStateCompat.ACTION_STOP, state.getActions());

        service.toggleMediaPlaybackState(false);
        state = service.mSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state.getState());
        assertEquals(PlaybackStateCompat.ACTION_PLAY, state.getActions());

        // A second service instance gets the very same session object, so the session is shared
        // rather than made once per service.
        assertSame(service.mSession, Robolectric.buildService(AndroidAutoService.class).create().get().mSession);
    }
}
