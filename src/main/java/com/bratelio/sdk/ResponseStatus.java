/*
 * Gson model holding only the numeric status code from a reply.
 */
package com.bratelio.sdk;

import com.google.gson.annotations.SerializedName;

class ResponseStatus {
    @SerializedName("code")
    public int code;
}
