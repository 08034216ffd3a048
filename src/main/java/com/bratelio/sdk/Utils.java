package com.bratelio.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Small helpers shared by the SDK: locale and ABI lookups, package checks, cache file keys and
 * opening links.
 */
final class Utils {

    /**
     * Locale.US keeps the digits ASCII whatever the device's locale is.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The configuration's first locale; the locales list exists from API 24.
     */
    static Locale getLocale(Configuration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return config.getLocales().get(0);
        return config.locale;
    }

    static String[] getAbis() {
        return Build.SUPPORTED_ABIS;
    }

    static String getDefaultAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Any failure, not only a missing package, counts as not installed.
     */
    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The MD5 of the URL in hex, used as the file name that stands for it in the cache folders.
     */
    static String toFileKey(String url) {
        try {
            // Signum 1 reads the digest as a positive number. %032x pads leading zeros, so the key
            // is always 32 hex characters: a digest starting 0x0f gives "0f…", not "f…".
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the URL in an ACTION_VIEW activity. Posted to the main thread and started as a new
     * task, since callers include OkHttp threads and non-activity contexts.
     */
    static void openUrl(final Context context, final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the link, it is dropped with a warning rather than
                    // throwing on the main thread.
                    Log.w(DeviceInfo.TAG, "no activity for " + url);
                }
            }
        });
    }
}
