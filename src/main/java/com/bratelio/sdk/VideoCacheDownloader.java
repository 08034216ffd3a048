/*
 * Caches videos the way the icon cache does. Files named by Utils.toFileKey of their URL live in
 * the video cache directory, and stale ones are deleted on each download call. Files already
 * present are reported at once, and the rest are fetched asynchronously through a temporary .d
 * file. Readiness goes to the ReadyListener passed to the latest download call rather than to a
 * fixed manager.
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

final class VideoCacheDownloader {
    private Set<String> pendingUrls;

    /**
     * Each download call replaces this. Callbacks from earlier, still-running downloads also reach
     * the newest listener, because notifyListener reads this field when they finish.
     */
    private ReadyListener listener;

    void notifyListener() {
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Only the renamed final file counts; a partial .d file has a different name.
     */
    public static boolean isCached(final Context context, final String url) {
        String key = Utils.toFileKey(url);
        File f = new File(CacheDirectories.getVideoCacheDir(context), key);
        return f.exists();
    }

    /**
     * Stores the URLs and listener, purges files for URLs no longer in the set, then handles each
     * URL; an empty set deletes every cached video file.
     */
    public void download(final Context context, Set<String> urls, final ReadyListener readyListener) {
        this.pendingUrls = urls;
        this.listener = readyListener;

        Set<String> keys = new HashSet<>();
        for (String url : this.pendingUrls) {
            keys.add(Utils.toFileKey(url));
        }

        // Remove cached files that no longer belong to any ad
        File cacheDir = CacheDirectories.getVideoCacheDir(context);
        if (cacheDir.exists()) {
            for (File f : cacheDir.listFiles()) {
                if (f.isFile() && !keys.contains(f.getName())) {
                    f.delete();
                }
            }
        }
        for (final String url : this.pendingUrls) {
            // Files already cached notify on the calling thread, before download returns.
            if (isCached(context, url)) {
                // Notify that an ad is ready
                notifyListener();
            } else {
                // The read timeout limits each wait for data, not the total transfer time, so long
                // videos can still finish.
                OkHttpClient httpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    // A failed fetch leaves the video uncached until a later download call.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Nothing to do here
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Only 2xx responses are written to disk.
                        if (response != null && response.isSuccessful()) {
                            try {
                                InputStream input = response.body().byteStream();

                                File cacheDir = CacheDirectories.getVideoCacheDir(context);
                                if (!cacheDir.exists()) {
                                    cacheDir.mkdirs();
                                }
                                // Write to a temporary ".d" file, renamed once the full length has arrived
                                String key = Utils.toFileKey(url);
                                File tempFile = new File(cacheDir, key + ".d");
                                try (FileOutputStream os = new FileOutputStream(tempFile)) {
                                    int count = 0;
                                    byte buffer[] = new byte[8192];
                                    // Copies in 8 KB chunks, so a large video is never held in
                                    // memory whole.
                                    while ((count = input.read(buffer)) != -1) {
                                        os.write(buffer, 0, count);
                                    }

                                    os.flush();
                                }

                                // contentLength is -1 for a body of unknown length, which never
                                // equals the file size, so such a video stays as a .d file and is
                                // never reported.
                                long contentLength = response.body().contentLength();

                                // Example: a length header of 2,000,000 with 2,000,000 bytes
                                // written is renamed and announced, while a stream cut off at
                                // 1,500,000 is not.
                                if (contentLength == tempFile.length()) {
                                    File finalFile = new File(cacheDir, key);
                                    tempFile.renameTo(finalFile);

                                    // Notify that an ad is ready
                                    notifyListener();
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
