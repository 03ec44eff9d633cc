// Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad service is behind it,
// so no interstitial ever loads unless a test calls setTestFill(true).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static boolean testFill = false;

    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /** For tests only: whether the loads that follow succeed. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = testFill;
        if (!loaded && adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Nothing is shown: the ad counts as shown and closed at once. */
    public void show() {
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdClosed();
        });
    }
}
