package com.valvalio.voicechanger.audioeffects.jd8.Ads.rest;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface {
    /** The home-ads document (HomeAdsData as JSON) for the app with this package name. */
    @GET("homeads")
    Call<ResponseBody> getHomeAdsData(@Query("package") String packageName);

    /** The version document (VersionData as JSON) for the app with this package name. */
    @GET("version")
    Call<ResponseBody> getVersionData(@Query("package") String packageName);
}
