/*
 * Callback that BrateLioVideoAd registers with VideoAdManager to be told onReady.
 */
package com.bratelio.sdk;

interface ReadyListener {
    void onReady();
}
