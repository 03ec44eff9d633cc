// Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad service is behind it.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
