/*
 * Reports the app install to the ad service at most once for each referrer kind: the raw referrer
 * saved through setRawReferrer, and the Play Install Referrer fetched here. handleInstall sends
 * the raw referrer only on starts after the first. It then either queries the Install Referrer
 * service or, if a Play referrer is already stored, resends it while still unsent. Each send posts
 * package, language, country, UUID and referrer as a form to /install. The sent flag is set only
 * when the JSON reply has code 200, so any failure leaves it clear and a later start retries.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class ReferrerReporter {

    public static void handleInstall(Context context) {
        // checkFirstStart is true only once, so on the very first start the raw referrer is not
        // sent. From the second start on, sendInstall runs and returns early when there is nothing
        // to send or the send was already confirmed.
        if (!PreferenceProvider.getPreferences(context).checkFirstStart())
            sendInstall(context);
        fetchInstallReferrer(context);
    }

    public static void sendInstall(final Context context) {
        // Both guards read stored state, so nothing is posted without a referrer or after a
        // confirmed send.
        if (TextUtils.isEmpty(PreferenceProvider.getPreferences(context).getRawReferrer())) return;
        if (PreferenceProvider.getPreferences(context).isReferrerSent()) return;

        // A new client is built for each call, with a 60-second connect timeout. enqueue runs the
        // request on OkHttp's threads, so the callbacks run off the calling thread and this method
        // returns at once.
        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS).build();
        FormBody.Builder form = new FormBody.Builder();
        form.add("packagename", DeviceInfoHolder.get(context).packageName);
        form.add("language", DeviceInfoHolder.get(context).language);
        form.add("country", DeviceInfoHolder.get(context).country);
        form.add("uuid", PreferenceProvider.getPreferences(context).getOrCreateUuid());
        form.add("referrer", PreferenceProvider.getPreferences(context).getRawReferrer());
        RequestBody requestBody = form.build();
        Request request = new Request.Builder().url(SdkInitializer.serviceUrl("/install")).post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A null or non-2xx response is closed and dropped, which leaves the sent flag
                // clear for a later retry.
                if (response == null || !response.isSuccessful()) {
                    if (response != null)
                        response.close();
                    return;
                }
                try {
                    // Bad JSON, or an empty body that Gson turns into null data, throws into the
                    // catch and leaves the flag unset.
                    String body = response.body().string();
                    ResponseStatus data = new Gson().fromJson(body, ResponseStatus.class);
                    // Only the JSON field code equal to 200 counts; an HTTP success alone does
                    // not.
                    if (data.code == 200)
                        PreferenceProvider.getPreferences(context).markReferrerSent();
                } catch (Exception e) {
                }
            }
        });
    }

    static void sendGpInstall(final Context context) {
        if (TextUtils.isEmpty(PreferenceProvider.getPreferences(context).getRawGpReferrer())) return;
        if (PreferenceProvider.getPreferences(context).isGpReferrerSent()) return;

        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS).build();
        FormBody.Builder form = new FormBody.Builder();
        form.add("packagename", DeviceInfoHolder.get(context).packageName);
        form.add("language", DeviceInfoHolder.get(context).language);
        form.add("country", DeviceInfoHolder.get(context).country);
        form.add("uuid", PreferenceProvider.getPreferences(context).getOrCreateUuid());
        form.add("referrer", PreferenceProvider.getPreferences(context).getRawGpReferrer());
        // The extra type=gp field is the only difference from sendInstall's form.
        form.add("type", "gp");
        RequestBody requestBody = form.build();
        Request request = new Request.Builder().url(SdkInitializer.serviceUrl("/install")).post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response == null || !response.isSuccessful()) {
                    if (response != null)
                        response.close();
                    return;
                }
                try {
                    String body = response.body().string();
                    ResponseStatus data = new Gson().fromJson(body, ResponseStatus.class);
                    if (data.code == 200)
                        PreferenceProvider.getPreferences(context).markGpReferrerSent();
                } catch (Exception e) {
                }
            }
        });
    }

    private static void fetchInstallReferrer(final Context context) {
        // An empty stored Play referrer means none has been fetched yet; once a value is stored,
        // the service is not queried again.
        if (TextUtils.isEmpty(PreferenceProvider.getPreferences(context).getRawGpReferrer())) {
            // Only query the Install Referrer service on Play Store builds at or above this version code
            if (getPlayStoreVersionCode(context) < 80837300L) return;
            try {
                // The client binds to the service asynchronously, and the answer arrives in
                // onInstallReferrerSetupFinished.
                final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            try {
                                String raw = referrerClient.getInstallReferrer().getInstallReferrer();
                                // An empty referrer is stored as "self", so the empty check at the
                                // top skips later fetches and sendGpInstall still has a value to
                                // post.
                                if (TextUtils.isEmpty(raw)) raw = "self";
                                PreferenceProvider.getPreferences(context).setRawGpReferrer(raw);
                                // This runs only after the value is saved, because sendGpInstall
                                // reads the referrer back from preferences.
                                sendGpInstall(context);
                            } catch (Exception e) {

                            }
                        }
                        // Ended whatever the answer, so the service is not left bound.
                        referrerClient.endConnection();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {

                    }
                });
            } catch (Exception e) {

            }
        } else {
            // A Play referrer is already stored, so only an unconfirmed send is retried.
            if (!PreferenceProvider.getPreferences(context).isGpReferrerSent())
                sendGpInstall(context);
        }
    }

    /**
     * Returns the Play Store's version code, or -1 when the package is not found or the lookup
     * throws.
     */
    private static long getPlayStoreVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.android.vending", 0);
            // Below API 28 (P) the int field versionCode is read. From API 28 getLongVersionCode
            // is used, and a NoSuchMethodError is caught with the other failures.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                return info.versionCode;
            return info.getLongVersionCode();
        } catch (Exception | NoSuchMethodError e) {
            return -1L;
        }
    }

}
