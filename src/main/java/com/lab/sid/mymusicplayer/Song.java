/*
 * Holds one media-store song as an immutable pair of row id and title; nothing here checks either
 * value.
 */
package com.lab.sid.mymusicplayer;

/**
 * One song of the device's media store: its row id, from which MusicService builds the track's
 * URI, and its title.
 */
public class Song {
    private final long id;
    private final String title;

    public Song(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
