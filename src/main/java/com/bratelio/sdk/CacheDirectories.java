package com.bratelio.sdk;

import android.content.Context;

import java.io.File;

final class CacheDirectories {

    /**
     * The path is built from the package name rather than asked from Context. Nothing here creates
     * the directory.
     */
    public static File getVideoCacheDir(Context context) {
        String path = "/data/data/" + context.getPackageName() + "/bratelio/video-cache";
        return new File(path);
    }

    public static File getIconCacheDir(Context context) {
        String path = "/data/data/" + context.getPackageName() + "/bratelio/icon-cache";
        return new File(path);
    }

}
