/*
 * Gson model of one icon ad: target bundle id, display name, store and tracking links, icon image
 * URL, and whether tracking calls carry uuid, language and country.
 */
package com.bratelio.sdk;

import com.google.gson.annotations.SerializedName;

final class IconAd {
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

    @SerializedName("icon_url")
    public String iconUrl;
}
