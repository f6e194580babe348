/*
 * Queries the external audio table for rows marked as music and turns each row into a Song. It
 * also formats millisecond durations as minutes and seconds for the seek bar's labels.
 */
package com.lab.sid.mymusicplayer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the device's music from the media store. MainActivity and MusicService each load their
 * own list at the start and share only the position, so the order is fixed: by title, then by id.
 * A rescan hands MainActivity's new list to the service.
 */
public class SongLoader {
    public ArrayList<Song> loadSongs(Context context) {
        ArrayList<Song> songs = new ArrayList<>();
        // Only the id and the title are fetched, so Song never carries a duration; MusicService
        // learns that from MediaPlayer.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"},
                MediaStore.Audio.Media.TITLE + ", " + MediaStore.Audio.Media._ID);
        // query may return null, and then an empty list comes back.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns 0 and 1 follow the projection order: id first, then title.
                songs.add(new Song(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return songs;
    }

    // "m:ss": 65000 ms gives "1:05".
    public static String formatDuration(long ms) {
        // Minutes are not capped at 59: 3725000 ms gives "62:05", because 3725000 / 60000 is 62
        // and 3725 % 60 is 5.
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
