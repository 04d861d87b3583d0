/*
 * Runs each player service under Robolectric and presses its notification button the way a user
 * would. ShadowMediaPlayer gets media info for the stream and podcast URLs so setting the source
 * and preparing succeed, and its create listener records every player in creation order. tap()
 * sends the button's broadcast, expects the receiver to start the service, and passes that
 * recorded start to the service controller, because Robolectric records started services without
 * running them. The log lines under the FirebaseAnalytics tag show which events each tap logged.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The player notifications' Play/Stop buttons, tapped as on a device. */
@RunWith(RobolectricTestRunner.class)
public class PlayerNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Creation order lets a test tell the first player apart from the one made after a stop.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // An hour-long stream, 3600000 ms, with no preparation delay, so prepareAsync finishes on
        // the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new MediaInfo(3600000, 0));
        // Realm can be used here because BrandedApplication.onCreate called Realm.init.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (String id : new String[] {"p1", "p2"}) {
            Podcast podcast = new Podcast();
            podcast.setPodcastId(id);
            podcast.setTitle("Show " + id);
            podcast.setPodcastURL("http://127.0.0.1/" + id + ".mp3");
            realm.copyToRealm(podcast);
            // Each podcast lasts 100000 ms, long enough for the jumps tested below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(podcast.getPodcastURL()), new MediaInfo(100000, 0));
        }
        realm.commitTransaction();
    }

    /** Taps the notification's one button, then runs the command it sent to the service. */
    private String tap(ServiceController<? extends Service> service) throws Exception {
        // actions[0] is the notification's only button.
        Notification.Action button = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        button.actionIntent.send();
        idle();
        // The start id only has to differ from the first command's.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        // The title is read before the tap, so it names the state the button acted on.
        return button.title.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void liveNotificationStopsAndPlaysTheStream() throws Exception {
        ServiceController<StreamService> stream = Robolectric.buildService(StreamService.class,
                new Intent().setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY")).create().startCommand(0, 1);
        idle();
        assertTrue(players.get(0).isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, BrandedApplication.getContext().getCurrentPlayer());

        // Stop releases the first player, whose shadow then reports END.
        assertEquals("Stop", tap(stream));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(BrandedApplication.getContext().isPlaying());

        assertEquals("Play", tap(stream));
        // Play makes a second player instead of reusing the released one.
        assertTrue(players.get(1).isPlaying());
        assertTrue(BrandedApplication.getContext().isPlaying());
        // Expected events: pause on Stop and play on Play, both with the source lock screen.
        assertEquals(List.of("streaming_player action=pause source=lock screen",
                "streaming_player action=play source=lock screen"), events());
    }

    @Test
    public void podcastNotificationPausesAndResumesTheSelectedPodcast() throws Exception {
        // PLAY_REMOTE loads whatever URL is selected, here p2.
        BrandedApplication.getContext().setSelectedPodcastURL("http://127.0.0.1/p2.mp3");
        ServiceController<PodcastService> podcasts = Robolectric.buildService(PodcastService.class,
                new Intent().setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY_REMOTE")).create().startCommand(0, 1);
        idle();
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/p2.mp3"), shadowOf(player).getDataSource());
        assertEquals("Show p2", shadowOf(podcasts.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        assertEquals("Stop", tap(podcasts));
        // Stop only pauses, so the same player resumes on Play.
        assertFalse(player.isPlaying());
        assertFalse(BrandedApplication.getContext().isPodcastPlaying());

        assertEquals("Play", tap(podcasts));
        assertTrue(player.isPlaying());
        assertTrue(BrandedApplication.getContext().isPodcastPlaying());
        // Each tap is expected to log a podcast event and then an audio event for the same
        // podcast.
        assertEquals(List.of("podcast action=pause podcast_id=p2 podcast_title=Show p2",
                "audio_pause podcast_id=p2 podcast_title=Show p2 source=lock screen",
                "podcast action=play podcast_id=p2 podcast_title=Show p2",
                "audio_playback podcast_id=p2 podcast_title=Show p2 source=lock screen"), events());
    }

    @Test
    public void podcastTapWithNoSelectedPodcastIsIgnored() {
        // With no podcast selected, the receiver is expected to start nothing and log nothing.
        app.sendBroadcast(new Intent(app, NotificationPodcastPlayerBroadcastReceiver.class)
                .setAction("com.quarotor.keel710.BROADCAST_PLAYER_PLAY"));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(), events());
    }

    @Test
    public void podcastJumpsThirtySeconds() {
        BrandedApplication.getContext().setSelectedPodcastURL("http://127.0.0.1/p1.mp3");
        ServiceController<PodcastService> podcasts = Robolectric.buildService(PodcastService.class,
                new Intent().setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY_REMOTE")).create().startCommand(0, 1);
        idle();
        // Positions after each jump: 0 + 30000, then 30000 + 30000, then 60000 - 30000. None of
        // them reaches the limits at 0 or 100000.
        int[] expected = {30000, 60000, 30000};
        String[] jumps = {"FORWARD", "FORWARD", "BACKWARD"};
        for (int i = 0; i < jumps.length; i++) {
            podcasts.withIntent(new Intent().setAction("com.quarotor.keel710.ACTION_PLAYER_" + jumps[i])).startCommand(0, i + 2);
            idle();
            assertEquals(expected[i], players.get(0).getCurrentPosition());
        }
    }
}
