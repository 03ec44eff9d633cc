package com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model;

import java.util.List;

/**
 * The home-ads document: the circle ads that RecordsWindow pulses and the full-screen ads that the
 * exit dialog lists.
 */
public class HomeAdsData {
    private List<AdsSubData> advDetailCircleAds;
    private List<AdsSubData> fullAdsSubList;

    public List<AdsSubData> getAdvDetailCircleAds() {
        return advDetailCircleAds;
    }

    public List<AdsSubData> getFullAdsSubList() {
        return fullAdsSubList;
    }

    public static class AdsSubData {
        /** Path of the icon under the image host. */
        private String appIcon;
        /** Package name of the advertised app. */
        private String appLink;

        public String getAppIcon() {
            return appIcon;
        }

        public String getAppLink() {
            return appLink;
        }
    }
}
