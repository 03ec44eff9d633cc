package com.valvalio.voicechanger.audioeffects.jd8.Ads.utils;

import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.HomeAdsData;

import java.util.List;

/**
 * The home-ads data of this process, and its full-screen ads once there are any.
 */
public class UpdateUtils {
    public static HomeAdsData homeAdsData;
    public static List<HomeAdsData.AdsSubData> fullAdData;
}
