/*
 * Gson model of an ad reply: config entries, video ads and icon ads, each mapped from the JSON key
 * in its annotation.
 */
package com.bratelio.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class AdResponse {
    @SerializedName("cnf")
    public List<ConfigEntry> config;

    @SerializedName("video_ad_list")
    public List<VideoAd> videoAdList;

    @SerializedName("icon_ad_list")
    public List<IconAd> iconAdList;
}
