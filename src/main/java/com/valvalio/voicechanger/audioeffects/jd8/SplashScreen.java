/*
 * Shows a splash layout for three seconds and then asks for an AdMob interstitial. It opens
 * VoiceChanger when the ad fails to load or when it is closed, and finishes the splash in both
 * cases so Back does not return to it. The delayed task is held by one handler so that onDestroy
 * can cancel it.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AdsConfig;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AppController;
import com.google.android.gms.ads.AdListener;

public class SplashScreen extends AppCompatActivity {
    /**
     * Created during construction on the main thread, so the posted task runs on the UI thread,
     * where starting activities is allowed.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        AppController.loadAM();
        AppController.checkUpdate();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The 3000 ms delay is how long the splash stays on screen before the ad is requested.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Both callbacks do the same thing, so the main screen opens whether or not an ad
                // was shown.
                AdsConfig.setAdmobInterstitial(new AdListener() {
                    public void onAdFailedToLoad(int error) {
                        Intent intent = new Intent(SplashScreen.this, VoiceChanger.class);
                        startActivity(intent);
                        finish();
                    }
                    public void onAdClosed() {
                        Intent intent = new Intent(SplashScreen.this, VoiceChanger.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }, 3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the delay ends requests no ad and opens no main screen.
        handler.removeCallbacksAndMessages(null);
    }
}
