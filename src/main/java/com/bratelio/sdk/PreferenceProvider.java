/*
 * Holds lazily created process-wide instances of AppPreferences and OnlineConfig, so every caller
 * shares one object and its locking. Only the Context passed on the first call is used to build
 * each instance; later Contexts are ignored.
 */
package com.bratelio.sdk;

import android.content.Context;

final class PreferenceProvider {

    private static AppPreferences preferences;
    private static OnlineConfig onlineConfig;

    static synchronized AppPreferences getPreferences(Context context) {
        if (preferences == null) preferences = new AppPreferences(context);
        return preferences;
    }

    public static String getConfigValue(Context context, String key, String defaultValue) {
        return getOnlineConfig(context).getValue(key, defaultValue);
    }

    static synchronized OnlineConfig getOnlineConfig(Context context) {
        if (onlineConfig == null) onlineConfig = new OnlineConfig(context);
        return onlineConfig;
    }

}
