/*
 * Drives MainActivity through Robolectric to test four things: the storage permission flow, the
 * menu actions, unbinding on an early pause, and the banner's cut-off. Each test seeds the media
 * store and the bound service through Device first. start then builds and resumes the activity.
 * menu fires a toolbar action and drains the main looper, so dialogs, started activities and
 * service calls have all run before the asserts read them.
 */
package com.lab.sid.mymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The storage permission, the menu, and the banner; and a pause that comes before the service
 * has connected.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start, so menu and songsShown always act on the activity built last.
     */
    private MainActivity activity;

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private MainActivity startWithoutPermission() {
        // The denial must come before start, because the activity checks the permission while it
        // starts up.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return start();
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when the toolbar menu has no item with that id,
        // which fails the test at once.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        // Runs the work the action posted, such as showing a dialog or starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int songsShown() {
        return ((ListView) activity.findViewById(R.id.songListView)).getCount();
    }

    @Test
    public void withoutStoragePermissionItAsksAndAGrantLoadsTheSongs() {
        Device.songs("A", "B");
        // The request was made during start with code 1, which the callback below must repeat; no
        // songs load before the grant.
        ShadowActivity.PermissionsRequest request = shadowOf(startWithoutPermission()).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(0, songsShown());

        // Called by hand with a granted result, as the system would call it after the user's
        // answer.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, songsShown());
        assertEquals("0/2", ((TextView) activity.findViewById(R.id.songNumberTv)).getText().toString());
    }

    @Test
    public void aDenialWithNoRationaleDueOpensTheAppSettings() {
        // No Device.songs here: the request is denied, so the test never needs the media store.
        String[] permissions = shadowOf(startWithoutPermission()).getLastRequestedPermission().requestedPermissions;
        // Robolectric reports no rationale as due by default, so this denial takes the path that
        // opens the settings screen.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Permission Missing.", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names the app's own package, so the settings screen opens on this app.
        assertEquals("package:com.lab.sid.mymusicplayer", settings.getDataString());
    }

    @Test
    public void leavingBeforeTheServiceConnectsUnbinds() {
        Device.songs("A");
        // pause runs before any looper idle, so the bind's onServiceConnected has not yet been
        // delivered.
        Robolectric.buildActivity(MainActivity.class).create().start().resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        // No connection is left, so MainActivity unbound even though it never received the
        // service.
        assertTrue(shadowOf(Device.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void searchSongsRescansTheMediaStoreForTheServiceToo() {
        // Only B is in the media store when the activity and the service first load their lists.
        MusicService service = Device.songs("B");
        start();
        // A sorts before B, so after the rescan the new song sits at position 0.
        Device.addSong("A");

        menu(R.id.action_search_songs);
        assertEquals(2, songsShown());

        shadowOf((ListView) activity.findViewById(R.id.songListView)).performItemClick(0);
        // The service plays A for position 0, which shows that it received the new list; its old
        // list held only B.
        assertEquals("A", service.getSongTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.songNowPlayingTv).getVisibility());
    }

    @Test
    public void searchSongsBeforeTheBindingRetriesThePermissionAndBinds() {
        MusicService service = Device.songs("A");
        // With the permission denied at start, the activity shows no songs.
        startWithoutPermission();
        // The grant happens only in the shadow, so no result callback reaches the activity; the
        // menu action has to check the permission again.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        menu(R.id.action_search_songs);
        assertEquals(1, songsShown());
        // Play works only through the service, so isPlaying being true proves that the search
        // action also made the bind.
        activity.findViewById(R.id.playPauseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void rateTheAppOpensTheStorePageInTheStoreAppOrTheBrowserOrCancels() {
        Device.songs();
        start();
        menu(R.id.rateTheApp);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate the App", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Please, rate the app at PlayStore", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No store app is installed yet, so the positive button opens the store's web page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lab.sid.mymusicplayer", store.getDataString());

        // Once the store app's package is present, the same button opens the market URI instead.
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(storeApp);
        menu(R.id.rateTheApp);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.lab.sid.mymusicplayer", shadowOf(activity).getNextStartedActivity().getDataString());

        menu(R.id.rateTheApp);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses the dialog and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyAndTermsOfServiceShowTheirPages() {
        // Called with no titles, it still sets up the media store, the permission and the service
        // binding that start relies on.
        Device.songs();
        start();
        menu(R.id.termsOfService);
        // The page address travels as the "url" extra that WebViewPage reads.
        assertEquals("https://docs.example/terms-of-service", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        menu(R.id.privacyPolicy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewPage.class.getName(), intent.getComponent().getClassName());
        WebViewPage page = Robolectric.buildActivity(WebViewPage.class, intent).setup().get();
        // WebViewPage sets the WebView itself as the content view, so it is the frame's only
        // child.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://docs.example/privacy-policy", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theBannerIsRequestedUntilElevenLoadsWereCounted() throws Exception {
        // Each start builds a new activity, which decides afresh whether to show the banner.
        View banner = start().findViewById(R.id.adView_up);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The AdView stub never loads an ad, so the test fires onAdLoaded itself through the
        // listener that MainActivity set.
        AdListener listener = Device.adListener(banner);
        // Eleven counted loads reach the limit. The count must outlive the activity, since a newly
        // built one is checked next.
        for (int i = 0; i < 11; i++) {
            listener.onAdLoaded();
        }

        assertEquals(View.GONE, start().findViewById(R.id.adView_up).getVisibility());
    }
}
