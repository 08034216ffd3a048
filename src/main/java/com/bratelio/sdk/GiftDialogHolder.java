/*
 * Keeps one lazily created GiftDialogState; resetGiftDialog swaps in a fresh dialog fragment and
 * drops the caller's previous listener.
 */
package com.bratelio.sdk;

final class GiftDialogHolder {
    private static GiftDialogState state;

    static synchronized GiftDialogState getState() {
        if (state == null) {
            state = new GiftDialogState();
        }
        return state;
    }

    public static void resetGiftDialog() {
        GiftDialogState state = getState();
        state.dialogFragment = GiftDialogFragment.newInstance();
        state.listener = null;
    }
}
