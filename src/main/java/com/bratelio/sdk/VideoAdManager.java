/*
 * Static state for the current video ad list. setVideoAds drops ads whose apps are installed and
 * gives their file URLs to VideoCacheDownloader, whose readiness callbacks fan out to the
 * registered ReadyListeners. Playback code calls selectNextIndex to rotate through ads with a
 * cached file, then getVideoName and getVideoPath for that index, trackImpression when an ad is
 * shown, and openVideoLink on a click. Indexes are valid only for the list from the latest
 * setVideoAds. No empty or available notice is sent; listeners hear only onReady, once per video
 * found cached or downloaded.
 */
package com.bratelio.sdk;

import android.content.Context;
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

final class VideoAdManager {
    /**
     * Null before the first non-null setVideoAds and after reset.
     */
    private static List<VideoAd> videoAds;
    private static List<ReadyListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Index of the last ad returned; -1 means none yet, so the first call starts at 0.
     */
    private static int currentIndex = -1;
    private static VideoCacheDownloader downloader;

    private static synchronized VideoCacheDownloader getDownloader() {
        if (downloader == null) {
            downloader = new VideoCacheDownloader();
        }
        return downloader;
    }

    /**
     * Moves the cursor one past the last pick and scans forward to the end of the list for an ad
     * that is not installed and has a cached file. If none is found, it rescans from index 0 and
     * takes the first match. It returns -1 when no ad qualifies. Example: 3 ads, cursor 1, only ad
     * 0 ready; the scan starts at 2, ad 2 fails, and the rescan finds 0 and sets the cursor to 0.
     */
    public static synchronized int selectNextIndex(final Context context) {
        int ret = -1;

        if (videoAds == null || videoAds.size() == 0) {
            return ret;
        }

        currentIndex++;

        // Wraps to 0 when the previous pick was the last ad.
        if (currentIndex >= videoAds.size()) {
            currentIndex = 0;
        }

        while (currentIndex < videoAds.size()) {
            // Check if the app is not installed
            if (!Utils.isInstalled(context, videoAds.get(currentIndex).bundleId)) {
                // Check if the video is downloaded
                if (getDownloader().isCached(context, videoAds.get(currentIndex).fileUrl)) {
                    ret = currentIndex;
                    break;
                }
            }
            currentIndex++;
        }

        // The second pass starts from 0, so it covers the indexes before the start point that the
        // first pass skipped.
        if (ret < 0) {
            for (int i = 0; i < videoAds.size(); i++) {
                // Check if the app is not installed
                if (!Utils.isInstalled(context, videoAds.get(i).bundleId)) {
                    // Check if the video is downloaded
                    if (getDownloader().isCached(context, videoAds.get(i).fileUrl)) {
                        ret = i;
                        currentIndex = i;
                        break;
                    }
                }
            }
        }
        // When nothing qualifies, the cursor is left at the list size, and the next call wraps it
        // to 0.
        return ret;
    }

    /**
     * Returns an empty string, not null, for an invalid index.
     */
    public static String getVideoName(int index) {
        if (videoAds != null && index >= 0 && index < videoAds.size()) {
            return videoAds.get(index).name;
        }
        return "";
    }

    /**
     * Returns null unless the index is valid and the video is cached. The path is the file in the
     * directory CacheDirectories uses.
     */
    public static String getVideoPath(Context context, int index) {
        if (videoAds != null && index >= 0 && index < videoAds.size()) {
            String url = videoAds.get(index).fileUrl;
            if (getDownloader().isCached(context, url)) {
                String key = Utils.toFileKey(url);
                return new File(CacheDirectories.getVideoCacheDir(context), key).getPath();
            }
        }

        return null;
    }

    /**
     * Keeps the downloader and its in-flight downloads; their onReady calls reach only listeners
     * added after this reset.
     */
    public static void reset() {
        videoAds = null;
        listeners.clear();
        currentIndex = -1;
    }

    /**
     * A null list is ignored and keeps the previous ads. The URL set drops duplicate file URLs,
     * and an empty set makes the downloader delete every cached video.
     */
    public static void setVideoAds(final Context context, List<VideoAd> list) {
        if (list == null) {
            return;
        }
        videoAds = new ArrayList<>();

        Set<String> urls = new HashSet<>();

        for (VideoAd ad : list) {
            if (Utils.isInstalled(context, ad.bundleId)) {
                continue;
            }

            videoAds.add(ad);
            urls.add(ad.fileUrl);
        }

        // The forwarding listener fires once per ready video: synchronously for files already
        // cached, and later on OkHttp threads for new downloads. The listener list is read at fire
        // time, so listeners added after this call still hear later events.
        getDownloader().download(context, urls, new ReadyListener() {
            @Override
            public void onReady() {
                for (ReadyListener listener : listeners) {
                    if (listener != null) {
                        listener.onReady();
                    }
                }
            }
        });
    }

    /**
     * Duplicate registrations are ignored.
     */
    public static void addListener(ReadyListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(ReadyListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fire-and-forget GET to the impression URL. Invalid index or empty URL does nothing, and the
     * response is closed unread.
     */
    public static void trackImpression(final Context context, int index) {
        if (videoAds == null || index < 0 || index >= videoAds.size()) {
            return;
        }

        if (TextUtils.isEmpty(videoAds.get(index).trackingImpression)) {
            return;
        }

        // This is a default client, so redirects from the impression URL are followed, unlike the
        // click requests below.
        OkHttpClient httpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(videoAds.get(index).trackingImpression).newBuilder();

        // With needUuid set, the uuid from preferences and the shared DeviceInfo language and
        // country are appended as query parameters.
        if (videoAds.get(index).needUuid) {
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

    public static void openVideoLink(final Context context, int index) {
        if (videoAds == null || index < 0 || index >= videoAds.size()) {
            return;
        }

        final String storeUrl = videoAds.get(index).storeUrl;
        String trackingLink = videoAds.get(index).trackingLink;
        final String marketUrl = "market://details?id=" + videoAds.get(index).bundleId;
        if (TextUtils.isEmpty(storeUrl)) {
            if (TextUtils.isEmpty(trackingLink)) {
                Utils.openUrl(context, marketUrl);
                return;
            }

            // Both callbacks below dismiss this before opening a URL.
            ProgressDialogHolder.showProgress(context, "Loading...");

            // Redirects are disabled so the first hop's Location header is read rather than
            // followed.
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
                    // Only a 302 redirects; other statuses, a missing Location header or a network
                    // failure use the market URL.
                    if (response != null && response.code() == 302) {
                        // Found
                        url = response.header("Location", marketUrl);
                    }
                    if (response != null)
                        response.close();
                    ProgressDialogHolder.getHelper().dismiss();
                    Utils.openUrl(context, url);
                }
            });
        } else {

            // The store URL below opens without waiting for this request.
            if (!TextUtils.isEmpty(trackingLink)) {
                OkHttpClient httpClient = new OkHttpClient().newBuilder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .build();
                HttpUrl.Builder urlBuilder = HttpUrl.parse(trackingLink).newBuilder();

                // The same uuid, language and country parameters as in trackImpression are added
                // when needUuid is set.
                if (videoAds.get(index).needUuid) {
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
