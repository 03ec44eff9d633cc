// Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad service is behind it.
package com.google.android.gms.ads;

/** What an ad reports to the app; every method does nothing unless the app overrides it. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
