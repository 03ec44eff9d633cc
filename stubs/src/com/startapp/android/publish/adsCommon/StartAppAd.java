// Stand-in for the StartApp SDK, which no registry serves: no ad service is behind it, so no
// interstitial ever loads unless a test calls setTestFill(true).
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC }

    private static boolean testFill = false;

    public StartAppAd(Context context) {
    }

    /** For tests only: whether the loads that follow succeed. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        boolean fill = testFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) listener.onReceiveAd(this);
            else listener.onFailedToReceiveAd(this);
        });
    }

    /** Nothing is shown: the loaded ad counts as displayed and hidden at once. */
    public void showAd(AdDisplayListener listener) {
        listener.adDisplayed(this);
        listener.adHidden(this);
    }
}
