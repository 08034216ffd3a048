/*
 * Stores the key/value strings of the server's config reply in a separate private preference file,
 * "bratelio_online_config". getValue returns the given default for any key that was never stored.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class OnlineConfig {

    private final SharedPreferences prefs;

    OnlineConfig(Context context) {
        prefs = context.getSharedPreferences("bratelio_online_config", Context.MODE_PRIVATE);
    }

    public synchronized void putValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public synchronized String getValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

}
