/*
 * A playlist row stored in Realm. Its playlistId becomes the media id of its Android Auto
 * browsable item and is matched against Podcast.playlistId.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {

    private String playlistId;
    private String title;

    public String getPlaylistId() {
        return playlistId;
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
}
