/*
 * One key/value config pair, mapped by Gson from the short JSON keys.
 */
package com.bratelio.sdk;

import com.google.gson.annotations.SerializedName;

final class ConfigEntry {
    @SerializedName("k")
    String key;

    @SerializedName("v")
    String value;
}
