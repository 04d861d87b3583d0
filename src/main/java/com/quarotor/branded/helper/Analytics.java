/*
 * Each track method builds a Bundle of string parameters and logs one named event through
 * FirebaseAnalytics for the given context. getInstance hands back one shared object. Podcast
 * events start from podcastBundle, so they always carry podcast_id and podcast_title.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/** Each track method logs one Firebase Analytics event. */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    /** The label is logged when it is not null. */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", action);
        // A null label is left out of the bundle rather than stored as null.
        if (label != null) {
            bundle.putString("label", label);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("source", source);
        // Locale.ROOT makes the lowercasing the same in every device language, so AUDIO_PAUSE is
        // always logged as audio_pause.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.ROOT), bundle);
    }

    /**
     * podcast must not be null; a null podcast throws NullPointerException before anything is
     * logged.
     */
    private static Bundle podcastBundle(Podcast podcast) {
        Bundle bundle = new Bundle();
        bundle.putString("podcast_id", podcast.getPodcastId());
        bundle.putString("podcast_title", podcast.getTitle());
        return bundle;
    }
}
