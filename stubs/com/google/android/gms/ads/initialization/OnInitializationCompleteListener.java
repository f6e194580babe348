// Stand-in for the Google Mobile Ads SDK, which no registry serves: the callback of its start.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
