/*
 * Caches icon images as files in the icon cache directory, each named by Utils.toFileKey of its
 * URL. download first deletes files whose names match no current URL. It then reports icons
 * already present at once and fetches the rest asynchronously, notifying IconAdManager for each
 * icon that lands. isCached and getCachePath only look at the file system, so an icon counts as
 * cached once its final file exists.
 */
package com.bratelio.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class IconCacheDownloader {
    /**
     * The URL set from the most recent download call, replaced on each call.
     */
    private Set<String> pendingUrls;

    /**
     * Only the renamed final file counts; a partial .d file has a different name.
     */
    public static boolean isCached(final Context context, final String url) {
        String key = Utils.toFileKey(url);
        File f = new File(CacheDirectories.getIconCacheDir(context), key);
        return f.exists();
    }

    /**
     * The file under CacheDirectories.getIconCacheDir.
     */
    public static String getCachePath(final Context context, final String url) {
        String key = Utils.toFileKey(url);
        return new File(CacheDirectories.getIconCacheDir(context), key).getPath();
    }

    /**
     * Callers pass a set, so each URL is fetched at most once per call. Downloads started by an
     * earlier call are not cancelled.
     */
    public void download(final Context context, Set<String> urls) {
        this.pendingUrls = urls;

        Set<String> keys = new HashSet<>();
        for (String url : this.pendingUrls) {
            keys.add(Utils.toFileKey(url));
        }

        // Remove cached files that no longer belong to any ad
        File cacheDir = CacheDirectories.getIconCacheDir(context);
        if (cacheDir.exists()) {
            // Only plain files are compared against the keys; subdirectories are kept.
            for (File f : cacheDir.listFiles()) {
                if (f.isFile() && !keys.contains(f.getName())) {
                    f.delete();
                }
            }
        }

        for (final String url : this.pendingUrls) {
            // Icons already cached notify synchronously on the calling thread, before setIconAds
            // returns.
            if (isCached(context, url)) {
                // Notify that an ad is ready
                IconAdManager.notifyIconCached();
            } else {
                // Each URL gets its own client, with 60-second connect and read timeouts.
                OkHttpClient httpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    // A failed fetch leaves the icon uncached until a later download call.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Nothing to do here
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Responses outside 2xx write nothing.
                        if (response != null && response.isSuccessful()) {
                            try {
                                InputStream input = response.body().byteStream();

                                File cacheDir = CacheDirectories.getIconCacheDir(context);
                                if (!cacheDir.exists()) {
                                    // The directory is created on first write, since the cleanup
                                    // above skips a missing directory.
                                    cacheDir.mkdirs();
                                }
                                // Write to a temporary ".d" file, renamed once the full length has arrived
                                String key = Utils.toFileKey(url);
                                File tempFile = new File(cacheDir, key + ".d");
                                try (FileOutputStream os = new FileOutputStream(tempFile)) {
                                    int count = 0;
                                    byte buffer[] = new byte[8192];
                                    while ((count = input.read(buffer)) != -1) {
                                        os.write(buffer, 0, count);
                                    }

                                    os.flush();
                                }

                                // contentLength is -1 when the response gives no length, which
                                // never matches, so such a body stays as the .d file. Example: a
                                // length header of 5120 with 5120 bytes written passes the check
                                // below.
                                long contentLength = response.body().contentLength();

                                if (contentLength == tempFile.length()) {
                                    File finalFile = new File(cacheDir, key);
                                    tempFile.renameTo(finalFile);

                                    // Notify that an ad is ready
                                    IconAdManager.notifyIconCached();
                                }
                            } catch (Exception e) {
                                // Ignore errors
                            }
                        }
                        response.body().close();
                    }
                });
            }
        }
    }
}
