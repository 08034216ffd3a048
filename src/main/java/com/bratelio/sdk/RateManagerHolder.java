/*
 * Lazily creates the single RateDialogManager shared across the process. The method is
 * synchronized, so concurrent first calls get the same instance.
 */
package com.bratelio.sdk;

final class RateManagerHolder {

    private static RateDialogManager rateManager;

    static synchronized RateDialogManager getRateManager() {
        if (rateManager == null) rateManager = new RateDialogManager();
        return rateManager;
    }

}
