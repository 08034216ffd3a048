/*
 * Starts the SDK. start resets the video, icon, rate and gift state, then fires the promote
 * request and the install reports. reportPromote posts device and app details to /promote. On
 * success each config entry in the reply is written into OnlineConfig, and the video and icon ad
 * lists go to their managers. A network, HTTP or parse failure instead tells IconAdManager that no
 * ads are available. The replies arrive on OkHttp's threads after start has returned, so config
 * read right after start comes from an earlier run or the defaults.
 */
package com.bratelio.sdk;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class SdkInitializer {

    /**
     * Set only by getInstance.
     */
    public static SdkInitializer sInstance;

    /**
     * The ad service's address for the path, from the system property "bratelio.server", whose
     * default is the service's own host.
     */
    static String serviceUrl(String path) {
        // The property is read on every call, so setting it takes effect for any request built
        // afterwards.
        return System.getProperty("bratelio.server", "https://sdk.adservice.example") + path;
    }

    public static synchronized SdkInitializer getInstance() {
        if (sInstance == null)
            sInstance = new SdkInitializer();
        return sInstance;
    }

    /**
     * The ad managers are reset before reportPromote enqueues its request, so these resets cannot
     * clear the lists the reply later sets.
     */
    public void start(Context context) {
        VideoAdManager.reset();
        IconAdManager.reset();
        RateManagerHolder.getRateManager().createDialog(context);
        GiftDialogHolder.resetGiftDialog();
        reportPromote(context);
        ReferrerReporter.handleInstall(context);
    }

    private void reportPromote(final Context context) {
        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS).build();
        FormBody.Builder form = new FormBody.Builder();
        form.add("packagename", DeviceInfoHolder.get(context).packageName);
        form.add("appversion", DeviceInfoHolder.get(context).versionCode);
        form.add("language", DeviceInfoHolder.get(context).language);
        form.add("country", DeviceInfoHolder.get(context).country);
        form.add("sdkversion", "2.0.3");
        form.add("uuid", PreferenceProvider.getPreferences(context).getOrCreateUuid());
        form.add("apilevel", DeviceInfoHolder.get(context).apiLevel);
        // This is the zone's short name without daylight saving, such as "GMT+03:00" for a zone
        // with no abbreviation.
        form.add("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        RequestBody requestBody = form.build();
        Request request = new Request.Builder().url(serviceUrl("/promote")).post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A null or unsuccessful response is closed and treated like an empty ad result.
                if (response == null || !response.isSuccessful()) {
                    if (response != null)
                        response.close();
                    error();
                    return;
                }
                try {
                    String body = response.body().string();
                    AdResponse data = new Gson().fromJson(body, AdResponse.class);
                    // A null config list throws into the catch, so the ad lists are not set and
                    // error() runs. Entries written before such a failure stay saved.
                    for (ConfigEntry entry : data.config) {
                        PreferenceProvider.getOnlineConfig(context).putValue(entry.key, entry.value);
                    }
                    VideoAdManager.setVideoAds(context, data.videoAdList);
                    IconAdManager.setIconAds(context, data.iconAdList);
                } catch (Exception e) {
                    error();
                }
                // This is reached after both the success path and the catch.
                response.body().close();
            }

            // Only IconAdManager is told about the failure; VideoAdManager gets no call here.
            private void error() {
                IconAdManager.notifyAdsEmpty();
            }
        });
    }

}
