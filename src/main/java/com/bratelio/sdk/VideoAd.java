/*
 * Gson model of one video ad: bundle id, name, store and tracking links, impression URL, video
 * file URL, and whether tracking calls carry uuid, language and country.
 */
package com.bratelio.sdk;

import com.google.gson.annotations.SerializedName;

final class VideoAd {
    @SerializedName("bundle_id")
    public String bundleId;

    @SerializedName("name")
    public String name;

    @SerializedName("store_url")
    public String storeUrl;

    @SerializedName("tracking_link")
    public String trackingLink;

    @SerializedName("need_uuid")
    public boolean needUuid;

    @SerializedName("tracking_impression")
    public String trackingImpression;

    @SerializedName("file_url")
    public String fileUrl;
}
