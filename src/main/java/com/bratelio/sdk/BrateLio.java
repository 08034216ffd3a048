/*
 * Static entry points that pass each request to shared singletons. init starts SdkInitializer, and
 * the gift and rate calls work on state held by GiftDialogHolder and RateManagerHolder. UUID,
 * rate-click and config values go through PreferenceProvider. The gift and rate calls store the
 * caller's listener on that shared state before acting, so dialog callbacks report to the most
 * recent caller.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public class BrateLio {
    public interface GiftDialogListener {
        void onShow(boolean successful);
    }

    public interface RateDialogListener {
        void onShow(boolean show);
        void onClick(int stars);
        void onClose();
    }

    public static void init(Context context) {
        SdkInitializer.getInstance().start(context);
    }

    /**
     * Takes one of three paths by the fragment's load flags. If loaded, it shows the dialog and
     * reports true at once. If failed, it reports false and shows nothing. Otherwise it shows a
     * progress dialog and sets a GiftDialogStateListener on the fragment to act when loading ends.
     */
    public static void showGift(Context context, final GiftDialogListener listener) {
        GiftDialogState state = GiftDialogHolder.getState();
        state.listener = listener;

        if (state.dialogFragment.isAdLoaded()) {
            state.dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "bratelio_gift_dialog");
            if (state.listener != null)
                state.listener.onShow(true);
        } else if (state.dialogFragment.isAdFailedToLoad()) {
            if (state.listener != null)
                state.listener.onShow(false);
        } else {
            ProgressDialogHolder.showProgress(context, "Loading...");
            state.dialogFragment.setCallbackListener(new GiftDialogStateListener(state, context));
        }
    }

    public static void clickToRate(Context context) {
        RateManagerHolder.getRateManager();
        DeviceInfo.openAppPage(context, DeviceInfo.getPackageName(context));
        // Records the click as the string "yes" after the app's own page, found by package name,
        // has been opened.
        PreferenceProvider.getPreferences(context).setRateClick("yes");
    }

    public static boolean isTimeToShowRate(Context context) {
        RateDialogManager rm = RateManagerHolder.getRateManager();
        return rm.shouldShowRate(context);
    }

    public static void showRateDialog(Context context, RateDialogListener listener) {
        RateDialogManager rm = RateManagerHolder.getRateManager();
        rm.listener = listener;

        // Same check as isTimeToShowRate; when it fails, the listener hears onShow(false) and no
        // dialog is shown.
        if (rm.shouldShowRate(context)) {
            rm.dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "bratelio_rate_dialog");
            if (rm.listener != null)
                rm.listener.onShow(true);
        } else {
            if (rm.listener != null)
                rm.listener.onShow(false);
        }
    }

    public static void setUUID(Context context, String uuid) {
        AppPreferences preferences = PreferenceProvider.getPreferences(context);
        preferences.saveUuid(uuid);
    }

    public static String getUUID(Context context) {
        AppPreferences preferences = PreferenceProvider.getPreferences(context);
        return preferences.getOrCreateUuid();
    }

    public static String getConfig(Context context, String key, String defaultValue) {
        return PreferenceProvider.getConfigValue(context, key, defaultValue);
    }
}
