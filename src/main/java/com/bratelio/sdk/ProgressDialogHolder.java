/*
 * Lazily creates one shared ProgressDialogHelper, so a later dismiss on getHelper() closes the
 * dialog that showProgress opened.
 */
package com.bratelio.sdk;

import android.content.Context;

final class ProgressDialogHolder {

    private static ProgressDialogHelper helper;

    static synchronized ProgressDialogHelper getHelper() {
        if (helper == null) helper = new ProgressDialogHelper();
        return helper;
    }

    public static void showProgress(Context context, String text) {
        getHelper().show(context, text);
    }

}
