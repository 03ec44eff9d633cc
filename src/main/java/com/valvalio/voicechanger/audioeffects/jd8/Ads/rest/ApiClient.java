package com.valvalio.voicechanger.audioeffects.jd8.Ads.rest;

import retrofit2.Retrofit;

public class ApiClient {
    /** The ad-data server; the system property ads.api.url points it elsewhere, e.g. http://127.0.0.1:8089/. */
    public static final String BASE_URL = "http://ads.example/";

    public static Retrofit getClient() {
        return new Retrofit.Builder().baseUrl(System.getProperty("ads.api.url", BASE_URL)).build();
    }
}
