/*
 * Stores the broadcast's "referrer" extra, or "self" when it is missing or empty, as the raw
 * referrer in the app preferences, then has ReferrerReporter send the install report.
 */
package com.bratelio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class BrateLioReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer))
            referrer = "self";

        AppPreferences preferences = PreferenceProvider.getPreferences(context);
        preferences.setRawReferrer(referrer);
        ReferrerReporter.sendInstall(context);
    }
}
