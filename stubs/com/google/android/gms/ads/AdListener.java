// Stand-in for the Google Mobile Ads SDK, which no registry serves: the ad events that the app
// listens for. The stand-in never loads an ad, so it calls none of them.
package com.google.android.gms.ads;

/**
 * The SDK class has more callbacks, such as onAdFailedToLoad; this stub has only three.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
