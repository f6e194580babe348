/*
 * Runs the launch path end to end. It seeds three songs and starts Splash from the package's own
 * launch intent. It then lets five seconds of main-looper time pass and builds MainActivity from
 * the intent that Splash started. Last, it reads back the rows that the adapter renders and the
 * song counter.
 */
package com.lab.sid.mymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: a tap on the launcher icon opens Splash, which opens MainActivity once its delay has
 * passed; MainActivity lists the device's songs. Run alone, it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheSongList() {
        // Device.songs also registers the MusicService binder, so the bind that MainActivity makes
        // at start can connect.
        Device.songs("Morning", "Afternoon", "Evening");

        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Five seconds covers the first-run delay that SplashTest measures, so Splash has started
        // MainActivity and begun finishing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.songListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Going through the adapter's getView runs SongAdapter's title fill, so the text is
            // the title and not the Song's default string.
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        String counter = ((TextView) main.findViewById(R.id.songNumberTv)).getText().toString();
        System.out.println("MainActivity shows the songs " + titles + " and the counter " + counter);

        // The titles went in as Morning, Afternoon and Evening; the media store's title sort
        // returns them in alphabetical order.
        assertEquals(List.of("Afternoon", "Evening", "Morning"), titles);
        // "0/3": nothing has played yet, and three songs are loaded.
        assertEquals("0/3", counter);
    }
}
