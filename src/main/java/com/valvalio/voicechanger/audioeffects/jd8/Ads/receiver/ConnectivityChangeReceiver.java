/*
 * Reports whether the device has a connected network by asking the system connectivity service
 * through the context that AppController keeps. It needs AppController.onCreate to have run first,
 * since getContext returns null before then.
 */
package com.valvalio.voicechanger.audioeffects.jd8.Ads.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AppController;

public class ConnectivityChangeReceiver {

    /**
     * True while the device has a connected network.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppController.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network, as when no network is up, reads as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
