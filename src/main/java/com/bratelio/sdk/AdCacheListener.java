/*
 * Callbacks IconAdManager fires when its icon list fills or empties, and when an icon finishes
 * caching.
 */
package com.bratelio.sdk;

interface AdCacheListener {
    void onAdsAvailable();

    void onAdsEmpty();

    void onIconCached();
}
