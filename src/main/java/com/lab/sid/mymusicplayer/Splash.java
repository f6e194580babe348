/*
 * Shows a full-screen splash, then opens MainActivity after a delay, showing an interstitial ad
 * first when a weekly rule stored in shared preferences allows it. checkWeeklyAds compares the
 * stored week number and flags with the current week to decide whether to request the ad and
 * lengthen the delay. The delayed task shows the ad if it has loaded, or opens MainActivity
 * directly. Closing the ad turns the weekly flag off and opens MainActivity.
 */
package com.lab.sid.mymusicplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Locale;

public class Splash extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * Raised to 5000 when an ad is requested. It is read when the delayed task is posted, so
     * checkWeeklyAds must run first.
     */
    int splashDelay = 3000;
    InterstitialAd interstitialAd;
    Handler handler = new Handler();

    private void checkWeeklyAds() {

        // 0 means no week has been stored yet.
        int weekOfYear = prefs.getInt("weekOfYear", 0);
        boolean weeklyAdsShouldShow = prefs.getBoolean("weekLyAdsShouldShow", true);
        boolean updatedWeek = prefs.getBoolean("updatedWeek", true);

        SharedPreferences.Editor editor;
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        int currentWeek = now.get(Calendar.WEEK_OF_YEAR);

        // Requests the ad on the first run, or in the stored week while the flag is still true.
        // For example, stored 14, current 14 and flag true gives a load and a 5 s delay.
        if ((weekOfYear == 0 || currentWeek == weekOfYear) && weeklyAdsShouldShow) {
            loadAd();
            splashDelay = 5000;

            editor = prefs.edit();
            editor.putInt("weekOfYear", currentWeek);
            editor.putBoolean("weekLyAdsShouldShow", true);
            editor.putBoolean("updatedWeek", true);
        } else if (currentWeek > weekOfYear && updatedWeek) {
            editor = prefs.edit();
            // A new week: the weekly ad is asked for again from the next start.
            editor.putInt("weekOfYear", currentWeek);
            editor.putBoolean("weekLyAdsShouldShow", true);
            editor.putBoolean("updatedWeek", true);
        } else if (currentWeek < weekOfYear) {
            // The current week is before the stored one (e.g. the device date was set back):
            // reset the stored week and allow weekly ads again.
            editor = prefs.edit();
            editor.putBoolean("weekLyAdsShouldShow", true);
            editor.putInt("weekOfYear", 0);
        } else {
            // Same week with the flag already off: nothing is written and no ad is requested.
            return;
        }
        editor.apply();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; whether the ad is ready is checked only when the delay ends.
        interstitialAd.loadAd(adRequest);
    }

    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           // Window features must be requested before setContentView.
           requestWindowFeature(Window.FEATURE_NO_TITLE);
           this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        prefs = getSharedPreferences("MyMusic_AdMob_Weekly_Req_Info", MODE_PRIVATE);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // MainActivity opens only after the user dismisses the ad.
                super.onAdClosed();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("weekLyAdsShouldShow", false);
                editor.apply();

                Intent intent = new Intent(Splash.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        checkWeeklyAds();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the ad has not loaded by the end of the delay, it is skipped and MainActivity
                // opens directly.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Intent intent = new Intent(Splash.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, splashDelay);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early cancels the delayed opening of MainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
