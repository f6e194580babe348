/*
 * Tests Splash's weekly interstitial gating, kept in a preferences file as a week number and a
 * flag. It also checks how long Splash waits before it opens MainActivity and finishes. Each test
 * seeds the preferences if needed, builds Splash, and steps main-looper time to see whether an
 * activity has started yet.
 */
package com.lab.sid.mymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Splash's weekly interstitial gating, its delay, and the way on to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * The same file Splash writes to. Robolectric clears it between tests, so every test starts
     * with no stored week or flag.
     */
    private final SharedPreferences prefs =
            Device.app().getSharedPreferences("MyMusic_AdMob_Weekly_Req_Info", Context.MODE_PRIVATE);

    private void assertOpensMain(Splash splash) {
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunAsksForAnAdAndOpensMainAfterFiveSeconds() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The first run stores the current week and allows the weekly ad.
        assertEquals(Calendar.getInstance(Locale.ENGLISH).get(Calendar.WEEK_OF_YEAR), prefs.getInt("weekOfYear", 0));
        assertTrue(prefs.getBoolean("weekLyAdsShouldShow", false));

        // After three seconds nothing has started yet; after two more, MainActivity opens.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertOpensMain(splash);
    }

    @Test
    public void aWeekBeforeTheStoredOneResetsTheGatingWithAShortSplash() {
        // No calendar week reaches 54, so the current week counts as earlier than the stored one.
        prefs.edit().putInt("weekOfYear", 54).putBoolean("weekLyAdsShouldShow", false).apply();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The reset stores week 0, not the current week, and allows the ad again.
        assertEquals(0, prefs.getInt("weekOfYear", -1));
        assertTrue(prefs.getBoolean("weekLyAdsShouldShow", false));

        // This start opens MainActivity after three seconds instead of five.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertOpensMain(splash);
    }

    @Test
    public void aLaterWeekAllowsTheWeeklyAdAgainFromTheNextStart() {
        int currentWeek = Calendar.getInstance(Locale.ENGLISH).get(Calendar.WEEK_OF_YEAR);
        // Last week's ad was already shown, so its flag is off.
        prefs.edit().putInt("weekOfYear", currentWeek - 1).putBoolean("weekLyAdsShouldShow", false).apply();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash stores the current week but still opens MainActivity after the short delay.
        assertEquals(currentWeek, prefs.getInt("weekOfYear", 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertOpensMain(splash);

        // The next start, now in the stored week, waits the full five seconds again.
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertOpensMain(splash);
    }

    @Test
    public void closingTheInterstitialClearsTheWeeklyFlagAndOpensMain() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The stub never loads an ad, so the test fires onAdClosed as if the user had closed one.
        Device.adListener(splash.interstitialAd).onAdClosed();

        // The default given is true, so reading false proves that Splash wrote the flag.
        assertFalse(prefs.getBoolean("weekLyAdsShouldShow", true));
        assertOpensMain(splash);
    }
}
