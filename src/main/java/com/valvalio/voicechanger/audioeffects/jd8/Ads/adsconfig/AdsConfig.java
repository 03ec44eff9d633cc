package com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig;

import android.app.Activity;
import android.view.View;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * The ads the screens show: interstitials (AdMob, then StartApp) and banners (Facebook, AdMob,
 * StartApp), and the state that the ads and the update check share.
 */
public class AdsConfig {
    public static final String FB_BANNER_ID = "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID";
    public static final String ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";

    /** Index of the circle ad that RecordsWindow shows. */
    public static int blinkAdsIndex = 0;
    public static boolean isUpdateAvailable = false;
    public static int versionCode;

    /**
     * Shows the interstitial that AppController.loadAM preloaded: the listener hears onAdClosed
     * when it is closed, or onAdFailedToLoad when none is loaded. Either way the next one is loaded.
     */
    public static void setAdmobInterstitial(final AdListener listener) {
        if (AppController.interstitialAd != null && AppController.interstitialAd.isLoaded()) {
            AppController.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    AppController.loadAM();
                    listener.onAdClosed();
                }
            });
            AppController.interstitialAd.show();
        } else {
            AppController.loadAM();
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public static View setFbBanner(Activity activity, com.facebook.ads.AdListener listener) {
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(activity, FB_BANNER_ID, AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(listener);
        adView.loadAd();
        return adView;
    }

    public static View setAdmobBanner(Activity activity, AdListener listener) {
        AdView adView = new AdView(activity);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setAdUnitId(ADMOB_BANNER_ID);
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static View setStartAppBanner(Activity activity) {
        return new Banner(activity);
    }

    /**
     * Loads a StartApp interstitial and shows it; the listener hears adHidden once it is closed,
     * or adNotDisplayed when none could be loaded or shown.
     */
    public static void setStartAppInterstitialAds(Activity activity, StartAppAd.AdMode mode, final AdDisplayListener listener) {
        final StartAppAd startAppAd = new StartAppAd(activity);
        startAppAd.loadAd(mode, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                startAppAd.showAd(listener);
            }
            @Override
            public void onFailedToReceiveAd(Ad ad) {
                listener.adNotDisplayed(ad);
            }
        });
    }
}
