/*
 * Prepares the emulated device before an activity or service is built. It registers the in-memory
 * media store and inserts song rows. Each row gets a MediaPlayer entry lasting DURATION ms, and
 * the storage permission is granted. Last, MusicService is created and its binder registered.
 * Tests call songs before building MainActivity, so the rows, the grant and the binding are
 * already in place when the activity starts.
 */
package com.lab.sid.mymusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.google.android.gms.ads.AdListener;

import device.MediaStoreProvider;

import java.lang.reflect.Field;

/**
 * The device's part of a run: media-store rows with their media info, the storage grant, and the
 * MusicService binding, which Robolectric hands on only once the service is registered.
 */
class Device {
    /**
     * Sixty seconds. PlaybackTest's seek limits, its seek bar maximum and its track-end waits
     * derive from it, and SongLoader formats it as "1:00".
     */
    static final int DURATION = 60000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Puts the songs in the media store, grants the storage permission, and creates MusicService
     * as the host would on the first bind, with its binder registered.
     */
    static MusicService songs(String... titles) {
        // Each registration creates a provider whose onCreate opens a new in-memory database, so
        // every test starts with an empty table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (String title : titles) {
            addSong(title);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The service is created here rather than by the bind, so the test holds the same instance
        // that MainActivity will talk to.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class), service.onBind(null));
        return service;
    }

    static void addSong(String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // The returned URI ends in the new row id, which counts 1, 2, 3 in insertion order; this
        // is how PlaybackTest can address B as id 2.
        Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Without this entry ShadowMediaPlayer does not know the URI. MediaInfo sets a 60000 ms
        // duration and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** The listener that the app gave an ads stand-in, which the ad network would call. */
    static AdListener adListener(Object ad) throws ReflectiveOperationException {
        // getDeclaredField does not search superclasses, so the object's own class must declare
        // adListener, as the AdView and InterstitialAd stubs do.
        Field field = ad.getClass().getDeclaredField("adListener");
        field.setAccessible(true);
        return (AdListener) field.get(ad);
    }
}
