/*
 * Keeps the current icon ad list in static state shared by all callers. setIconAds drops ads whose
 * apps are installed, notifies listeners, and hands the icon URLs to IconCacheDownloader. Display
 * code then calls selectIndexes to pick ready ads in rotation, uses those indexes with
 * getIconName, getIconPath or loadBitmap, and calls openIconLink on a click. Indexes refer to the
 * list from the latest setIconAds, so they go stale once a new list arrives or reset clears it.
 * Listener callbacks can come on the calling thread or on OkHttp background threads.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class IconAdManager {
    /**
     * Null until the first non-null setIconAds and after reset; it holds only ads whose app was
     * not installed when the list was set.
     */
    private static List<IconAd> iconAds;
    /**
     * Copy-on-write, so notifications can iterate while other threads add or remove listeners.
     */
    private static List<AdCacheListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Rotation cursor for selectIndexes, pointing at the next ad to examine.
     */
    private static int currentIndex = 0;
    private static IconCacheDownloader iconCache;

    private static synchronized IconCacheDownloader getIconCache() {
        if (iconCache == null) {
            iconCache = new IconCacheDownloader();
        }
        return iconCache;
    }

    /**
     * Walks the list once, starting at the cursor and wrapping around, collecting up to count ads
     * that are not installed and have a cached icon. The cursor moves past every ad examined, so
     * the next call resumes where this one stopped. Example: with 4 eligible ads, cursor 2 and
     * count 2, the result is [2, 3] and the cursor is left at 0. A count of 0 or less returns an
     * empty list without moving the cursor.
     */
    public static synchronized List<Integer> selectIndexes(final Context context, int count) {
        List<Integer> indexes = new ArrayList<>();

        if (iconAds == null || iconAds.size() <= 0) {
            return indexes;
        }

        // Resets a cursor that a shorter new list has left out of range.
        if (currentIndex >= iconAds.size() || currentIndex < 0) {
            currentIndex = 0;
        }

        int i = iconAds.size();

        // i limits the scan to one full pass, so each ad is checked at most once per call.
        while (i > 0) {

            if (count <= 0)
                break;

            // Check if the app is not installed
            if (!Utils.isInstalled(context, iconAds.get(currentIndex).bundleId)) {
                // Check if the icon is downloaded
                if (getIconCache().isCached(context, iconAds.get(currentIndex).iconUrl)) {
                    // Install state is rechecked on every call, so an app installed after
                    // setIconAds drops out of the rotation.
                    indexes.add(currentIndex);
                    count--;
                }
            }

            i--;
            currentIndex++;
            // Wraps the cursor; with 4 ads, 3 becomes 0.
            currentIndex = currentIndex % iconAds.size();
        }

        return indexes;
    }

    /**
     * An invalid index or a missing list gives an empty string, not null.
     */
    public static String getIconName(int index) {
        if (iconAds != null && index >= 0 && index < iconAds.size()) {
            return iconAds.get(index).name;
        }
        return "";
    }

    /**
     * Returns null unless the index is valid and the icon file exists; the path is the one
     * IconCacheDownloader writes to.
     */
    public static String getIconPath(Context context, int index) {
        if (iconAds != null && index >= 0 && index < iconAds.size()) {
            String url = iconAds.get(index).iconUrl;
            if (getIconCache().isCached(context, url)) {
                return getIconCache().getCachePath(context, url);
            }
        }

        return null;
    }

    /**
     * Every ad whose app is not installed, whether or not its icon is cached yet.
     */
    public static List<Integer> getNotInstalledIndexes(Context context) {
        // Unlike selectIndexes, this does not move the cursor or look at the cache.
        List<Integer> notInstalledIndexes = new ArrayList<>();

        if (iconAds == null) {
            return notInstalledIndexes;
        }

        for (int i = 0; i < iconAds.size(); i++) {
            if (!Utils.isInstalled(context, iconAds.get(i).bundleId)) {
                notInstalledIndexes.add(i);
            }
        }

        return notInstalledIndexes;
    }

    /**
     * In-flight icon downloads keep running; their later notifications reach only listeners added
     * after this reset.
     */
    public static void reset() {
        iconAds = null;
        listeners.clear();
        currentIndex = 0;
    }

    /**
     * A null list is ignored and keeps the previous ads. Otherwise the list is rebuilt from
     * scratch, so old indexes no longer apply. The URL set removes duplicate icon URLs before
     * download.
     */
    public static void setIconAds(final Context context, List<IconAd> list) {
        if (list == null) {
            return;
        }
        iconAds = new ArrayList<>();

        Set<String> urls = new HashSet<>();

        for (IconAd ad : list) {
            if (Utils.isInstalled(context, ad.bundleId)) {
                continue;
            }

            iconAds.add(ad);
            urls.add(ad.iconUrl);
        }

        // These notices go out before any download starts, so an available list may still have no
        // cached icon until onIconCached reports one.
        if (iconAds.size() == 0) {
            notifyAdsEmpty();
        } else {
            notifyAdsAvailable();
        }

        // This runs even for an empty set, which makes the downloader delete every cached icon
        // file.
        getIconCache().download(context, urls);
    }

    /**
     * Duplicate registrations are ignored.
     */
    public static void addListener(AdCacheListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(AdCacheListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns null when the index is invalid, the file is missing, or decodeFile cannot decode the
     * file.
     */
    public static Bitmap loadBitmap(final Context context, int index) {
        if (iconAds != null && index >= 0 && index < iconAds.size()) {
            String filePath = getIconCache().getCachePath(context, iconAds.get(index).iconUrl);
            File file = new File(filePath);
            if (file.exists()) {
                return BitmapFactory.decodeFile(filePath);
            }
        }
        return null;
    }

    public static void notifyAdsEmpty() {
        for (AdCacheListener listener : listeners) {
            if (listener != null) {
                listener.onAdsEmpty();
            }
        }
    }

    private static void notifyAdsAvailable() {
        for (AdCacheListener listener : listeners) {
            if (listener != null) {
                listener.onAdsAvailable();
            }
        }
    }

    /**
     * IconCacheDownloader calls this once per icon that is already cached or finishes downloading,
     * possibly from an OkHttp callback thread.
     */
    public static void notifyIconCached() {
        for (AdCacheListener listener : listeners) {
            if (listener != null) {
                listener.onIconCached();
            }
        }
    }

    public static void openIconLink(final Context context, int index) {
        if (iconAds == null || index < 0 || index >= iconAds.size()) {
            return;
        }

        final String storeUrl = iconAds.get(index).storeUrl;
        String trackingLink = iconAds.get(index).trackingLink;
        final String marketUrl = "market://details?id=" + iconAds.get(index).bundleId;

        if (TextUtils.isEmpty(storeUrl)) {
            if (TextUtils.isEmpty(trackingLink)) {
                Utils.openUrl(context, marketUrl);
                return;
            }

            // Progress shows while the tracking link resolves; both callbacks below dismiss it
            // before opening a URL.
            ProgressDialogHolder.showProgress(context, "Loading...");

            // Redirects are not followed, so the 302 Location header can be read instead of
            // fetched.
            OkHttpClient httpClient = new OkHttpClient().newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
            HttpUrl url = HttpUrl.parse(trackingLink);

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ProgressDialogHolder.getHelper().dismiss();
                    Utils.openUrl(context, marketUrl);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String url = marketUrl;
                    // Only a 302 counts as a redirect. A missing Location header, any other status
                    // such as 200, 301 or 307, or a network failure falls back to the market URL.
                    if (response != null && response.code() == 302) {
                        // Found
                        url = response.header("Location", marketUrl);
                    }
                    // The body is never read; closing the response releases the connection.
                    if (response != null)
                        response.close();
                    ProgressDialogHolder.getHelper().dismiss();
                    Utils.openUrl(context, url);
                }
            });
        } else {

            // The tracking request is fire-and-forget; the store URL below opens without waiting
            // for it.
            if (!TextUtils.isEmpty(trackingLink)) {
                OkHttpClient httpClient = new OkHttpClient().newBuilder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .build();
                HttpUrl.Builder urlBuilder = HttpUrl.parse(trackingLink).newBuilder();

                // With needUuid set, the uuid from preferences and the shared DeviceInfo language
                // and country are appended as query parameters.
                if (iconAds.get(index).needUuid) {
                    urlBuilder.addQueryParameter("uuid", PreferenceProvider.getPreferences(context).getOrCreateUuid());
                    urlBuilder.addQueryParameter("language", DeviceInfoHolder.get(context).language);
                    urlBuilder.addQueryParameter("country", DeviceInfoHolder.get(context).country);
                }

                HttpUrl url = urlBuilder.build();

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Nothing to do here
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                    }
                });
            }
            Utils.openUrl(context, storeUrl);
        }

    }
}
