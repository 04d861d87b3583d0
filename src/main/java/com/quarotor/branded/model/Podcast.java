/*
 * A podcast row stored in Realm. The field names also appear in string queries: getSelectedPodcast
 * matches on podcastURL and the Android Auto podcast list matches on playlistId, so renaming a
 * field breaks those lookups without a compile error.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    private String podcastId;
    private String playlistId;
    private String title;
    private String podcastURL;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }
}
