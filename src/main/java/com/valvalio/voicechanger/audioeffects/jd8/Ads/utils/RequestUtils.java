package com.valvalio.voicechanger.audioeffects.jd8.Ads.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class RequestUtils {

    /**
     * Opens the store page of the app with this package name.
     */
    public static void selectRateUs(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
}
