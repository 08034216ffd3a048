package com.bratelio.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

/**
 * Package and screen lookups made on demand, beside the DeviceInfo snapshot.
 */
final class DeviceInfo2 {
    static final String TAG = "BrateLio";

    static String getPackageName(Context context) {
        return context.getPackageName();
    }

    static void openAppPage(Context context, String packageName) {
        Utils.openUrl(context, "market://details?id=" + packageName);
    }

    /**
     * Half of the screen's shorter side, in pixels.
     */
    static int getDefaultAdSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
    }

    /**
     * Class name of the package's launcher activity, or "" when it has none.
     */
    static String getLauncherActivityName(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null)
            return "";
        return launch.getComponent().getClassName();
    }
}
