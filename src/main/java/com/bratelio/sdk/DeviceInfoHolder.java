/*
 * Lazily builds one shared DeviceInfo under a lock; later contexts are ignored, so the values stay
 * frozen.
 */
package com.bratelio.sdk;

import android.content.Context;

final class DeviceInfoHolder {
    private static DeviceInfo instance;

    static synchronized DeviceInfo get(final Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }
}
