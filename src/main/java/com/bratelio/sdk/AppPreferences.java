/*
 * Keeps the SDK's lasting device state as strings in one private SharedPreferences file: a
 * generated UUID, two raw install referrers with their sent flags, the rate-click answer and a
 * first-start marker. Every accessor goes through the two private helpers, and every method is
 * synchronized on the instance. A read-then-write such as getOrCreateUuid or checkFirstStart
 * therefore cannot interleave with another call on the same object. Flags are kept as "yes"/"no"
 * strings rather than booleans.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * SDK state such as the UUID, referrers, sent flags and rate click, stored as strings in the
 * "bratelio_preferences" file.
 */
final class AppPreferences {

    private final SharedPreferences prefs;

    AppPreferences(Context context) {
        prefs = context.getSharedPreferences("bratelio_preferences", Context.MODE_PRIVATE);
    }

    private synchronized void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getString that follows on this object already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    private synchronized String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public synchronized String getOrCreateUuid() {
        // The empty default lets TextUtils.isEmpty treat a missing value and a blank stored value
        // alike. Either case creates a random UUID and stores it, so later calls return the same
        // value.
        String uuid = getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            putString("uuid", uuid);
        }
        return uuid;
    }

    public synchronized void saveUuid(String uuid) {
        // Null or empty input is ignored, so this method can never clear a stored UUID.
        if (TextUtils.isEmpty(uuid))
            return;
        putString("uuid", uuid);
    }

    public synchronized String getRateClick() {
        return getString("rate_click", "no");
    }

    public synchronized void setRateClick(String value) {
        putString("rate_click", value);
    }

    public synchronized String getRawReferrer() {
        return getString("raw_referrer", "");
    }

    public synchronized void setRawReferrer(String value) {
        putString("raw_referrer", value);
    }

    public synchronized void setRawGpReferrer(String value) {
        putString("raw_gp_referrer", value);
    }

    public synchronized boolean isReferrerSent() {
        // A missing key reads as "", which fails the case-insensitive "yes" test, so the flag is
        // false until markReferrerSent runs.
        return getString("referrer_send", "").equalsIgnoreCase("yes");
    }

    public synchronized void markReferrerSent() {
        putString("referrer_send", "yes");
    }

    public synchronized String getRawGpReferrer() {
        return getString("raw_gp_referrer", "");
    }

    public synchronized boolean isGpReferrerSent() {
        return getString("gp_referrer_send", "").equalsIgnoreCase("yes");
    }

    public synchronized void markGpReferrerSent() {
        putString("gp_referrer_send", "yes");
    }

    // Returns true only on the very first call, then remembers that the app has started
    public synchronized boolean checkFirstStart() {
        // An absent key counts as "yes". Because "no" is written to the preference file, the false
        // result also holds after the app restarts, until app data is cleared.
        if (getString("first_start", "yes").equalsIgnoreCase("yes")) {
            putString("first_start", "no");
            return true;
        }
        return false;
    }

}
