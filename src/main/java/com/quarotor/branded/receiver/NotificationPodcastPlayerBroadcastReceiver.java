/*
 * Receives the lock-screen podcast player's PLAY and STOP broadcasts and forwards them to
 * PodcastService as ACTION_PLAYER_PLAY or ACTION_PLAYER_STOP. Each action is acted on only while
 * the application has a selected podcast. It then logs two analytics events: a podcast event and a
 * player event from "lock screen". Other actions, or no selected podcast, do nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // We don't have enough to do anything productive here.
        if (context == null || intent == null) {
            return;
        }

        // Handle broadcasts from the PLAY/STOP actions
        if (intent.getAction().equals("com.quarotor.keel710.BROADCAST_PLAYER_STOP")) {
            // With no selected podcast there is nothing to stop and no podcast to attribute the
            // analytics to, so the broadcast is dropped.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent stopIntent = new Intent(context, PodcastService.class);
                stopIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                // STOP is reported as "pause" and AUDIO_PAUSE, matching how StreamService stops
                // are reported in the stream receiver.
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.keel710.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent playIntent = new Intent(context, PodcastService.class);
                playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY");
                // ContextCompat.startForegroundService picks the foreground start on Android O and
                // later, since this runs from a receiver, possibly in the background.
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }

    }
}
