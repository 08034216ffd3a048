/*
 * Shows a spinner dialog that cannot be cancelled by back or outside touch, and dismisses it
 * later, keeping the latest dialog in a field. Each show call replaces that field. Exceptions
 * thrown by show() or dismiss() are caught and ignored.
 */
package com.bratelio.sdk;

import android.app.ProgressDialog;
import android.content.Context;

final class ProgressDialogHelper {

    ProgressDialog dialog;

    public void show(Context context, String message) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }

    public void dismiss() {
        // The null check covers a dismiss before any show, and isShowing skips a dialog that is
        // already closed.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

}
