/*
 * Passes a show result on to the shared gift dialog state. It always dismisses the progress dialog
 * first, shows the stored fragment only on success, and then forwards the result to the caller's
 * listener if one is registered.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

final class GiftDialogStateListener implements BrateLio.GiftDialogListener {
    final GiftDialogState state;
    final Context context;

    GiftDialogStateListener(GiftDialogState state, Context context) {
        this.state = state;
        this.context = context;
    }

    @Override
    public void onShow(boolean successful) {
        ProgressDialogHolder.getHelper().dismiss();
        if (successful) {
            // The context must be an AppCompatActivity or this cast throws, and
            // state.dialogFragment must already be set by resetGiftDialog.
            state.dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "bratelio_gift_dialog");
            if (state.listener != null) {
                state.listener.onShow(true);
            }
        } else {
            if (state.listener != null) {
                state.listener.onShow(false);
            }
        }
    }
}
