package com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.receiver.ConnectivityChangeReceiver;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.ApiClient;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.ApiInterface;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.VersionData;
import com.valvalio.voicechanger.audioeffects.jd8.R;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The application: keeps the context that the static ad and network helpers use, and the AdMob
 * interstitial that loadAM preloads for AdsConfig.setAdmobInterstitial.
 */
public class AppController extends Application {
    public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";

    private static AppController instance;
    public static String folderName;
    static InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        folderName = getString(R.string.app_save_folder);
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Starts loading an interstitial; AdsConfig.setAdmobInterstitial shows it once it has loaded.
     */
    public static void loadAM() {
        interstitialAd = new InterstitialAd(instance);
        interstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_ID);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Asks the ad-data server for the newest version; a newer one than the installed versionCode
     * sets AdsConfig.isUpdateAvailable, so that VoiceChanger offers the update.
     */
    public static void checkUpdate() {
        if (!ConnectivityChangeReceiver.isConnected()) return;
        ApiClient.getClient().create(ApiInterface.class).getVersionData(instance.getPackageName()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    VersionData versionData = new Gson().fromJson(response.body().string(), VersionData.class);
                    int installed = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
                    if (versionData != null && versionData.getVersionCode() > installed) {
                        AdsConfig.versionCode = versionData.getVersionCode();
                        AdsConfig.isUpdateAvailable = true;
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
