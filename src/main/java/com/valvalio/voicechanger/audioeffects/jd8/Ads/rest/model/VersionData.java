package com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model;

/**
 * The version document: the versionCode of the newest release.
 */
public class VersionData {
    /** Set once the update dialog has been shown in this process. */
    public static boolean isShownUpdateDialog = false;

    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }
}
