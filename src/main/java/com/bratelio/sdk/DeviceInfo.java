/*
 * Turns Android Resources, Configuration, Build and PackageManager values into strings. The
 * package-private fields are the ones other classes here read: for example, language and country
 * become query parameters on tracking URLs. DeviceInfoHolder keeps a single instance, so these
 * values reflect whichever Context first built it.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Date;
import java.util.Locale;

/**
 * Snapshot of device, locale, screen and package details taken at construction. Unknown values
 * become "". The static lookups beside it are made on demand.
 */
final class DeviceInfo {
    static final String TAG = "BrateLio";

    private String screenSize;
    private String deviceType;

    String packageName;

    private String model;
    private String manufacturer;

    String language;
    String country;

    private String osRelease;
    String apiLevel;

    String versionCode;

    private String orientation;

    private String densityBucket;

    private String screenWidth;
    private String screenHeight;

    private String buildDisplay;
    private String cpuAbi;

    private String firstInstallTime;
    private String lastUpdateTime;

    private String buildId;

    /**
     * Each PackageManager lookup sits in its own try, so a failure empties only the field it
     * feeds.
     */
    DeviceInfo(final Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        Locale locale = Utils.getLocale(config);

        // Only the size bits of screenLayout are kept. Normal and small map to phone, large and
        // xlarge map to tablet, and an undefined size leaves both fields empty.
        int screenLayoutSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = "normal";
                deviceType = "phone";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "large";
                deviceType = "tablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = "xlarge";
                deviceType = "tablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = "small";
                deviceType = "phone";
                break;
            default:
                screenSize = "";
                deviceType = "";
        }

        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;

        osRelease = Build.VERSION.RELEASE;
        apiLevel = Build.VERSION.SDK_INT + "";

        // Both come from the locale Utils picks out of the Configuration; either is an empty
        // string when the locale does not set it.
        language = locale.getLanguage();
        country = locale.getCountry();

        // The long bits of the same screenLayout field say whether the screen's aspect is notably
        // longer than normal; they say nothing about portrait or landscape.
        int orientationV = config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        switch (orientationV) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                orientation = "long";
                break;
            case Configuration.SCREENLAYOUT_LONG_NO:
                orientation = "normal";
                break;
            default:
                orientation = "";
        }

        // A densityDpi of 0 gives an empty bucket. Below 140 is low, above 200 is high, and 140 to
        // 200 inclusive is medium, so 120 gives low, 160 medium and 240 high.
        int density = displayMetrics.densityDpi;
        if (density == 0) {
            densityBucket = "";
        } else if (density < 140) {
            densityBucket = "low";
        } else if (density > 200) {
            densityBucket = "high";
        } else {
            densityBucket = "medium";
        }

        // These are the pixel sizes of the current display metrics, so width and height follow the
        // rotation at construction time.
        screenWidth = String.valueOf(displayMetrics.widthPixels);
        screenHeight = String.valueOf(displayMetrics.heightPixels);

        buildDisplay = Build.DISPLAY;

        // The first ABI Utils reports is taken as the primary one; a null or empty array falls
        // back to Utils.getDefaultAbi.
        String[] abis = Utils.getAbis();
        if (abis != null && abis.length != 0) {
            cpuAbi = abis[0];
        } else {
            cpuAbi = Utils.getDefaultAbi();
        }

        buildId = Build.ID;

        // Install and update times use separate lookups, so a failure in one leaves only that
        // field empty.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            firstInstallTime = Utils.dateFormat.format(new Date(info.firstInstallTime));
        } catch (Exception e) {
            firstInstallTime = "";
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            lastUpdateTime = Utils.dateFormat.format(new Date(info.lastUpdateTime));
        } catch (Exception e) {
            lastUpdateTime = "";
        }
        packageName = context.getPackageName();
        try {
            // NoSuchMethodError is caught apart from Exception because it is an Error, not an
            // Exception subclass.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 (P), getLongVersionCode is used, which also carries the major version in
            // its upper 32 bits; older releases read the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = info.getLongVersionCode() + "";
            } else {
                versionCode = info.versionCode + "";
            }
        } catch (Exception e) {
            versionCode = "";
        } catch (NoSuchMethodError e) {
            // Ignore error
            versionCode = "";
        }
    }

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
        // For example, 1080 by 1920 pixels gives a minimum of 1080, halved to 540; integer
        // division drops the remainder, so 721 gives 360.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
    }

    /**
     * Class name of the package's launcher activity, or "" when it has none.
     */
    static String getLauncherActivityName(Context context) {
        // getLaunchIntentForPackage returns null when the package declares no launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null)
            return "";
        return launch.getComponent().getClassName();
    }
}
