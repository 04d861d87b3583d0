/*
 * Receives the lock-screen player's PLAY and STOP broadcasts and forwards each as the matching
 * action to StreamService. Each forwarded action is also recorded as a streaming player analytics
 * event from "lock screen". Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // We don't have enough to do anything productive here.
        if (context == null || intent == null) {
            return;
        }

        // Handle broadcasts from the PLAY/STOP actions
        if (intent.getAction().equals("com.quarotor.keel710.BROADCAST_PLAYER_STOP")) {
            Intent stopIntent = new Intent(context, StreamService.class);
            stopIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_STOP");
            // ContextCompat uses startForegroundService on Android O and later, where starting a
            // background service from a receiver is restricted, and plain startService below that.
            ContextCompat.startForegroundService(context, stopIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.keel710.BROADCAST_PLAYER_PLAY")) {
            Intent playIntent = new Intent(context, StreamService.class);
            playIntent.setAction("com.quarotor.keel710.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }

    }
}
