package com.bratelio.sdk;

import android.content.Context;

import java.io.File;

final class CacheDirectories {

    /**
     * Under the app's own data directory, which Context gives for the running user. Nothing here
     * creates the directory.
     */
    public static File getVideoCacheDir(Context context) {
        String path = context.getApplicationInfo().dataDir + "/bratelio/video-cache";
        return new File(path);
    }

    public static File getIconCacheDir(Context context) {
        String path = context.getApplicationInfo().dataDir + "/bratelio/icon-cache";
        return new File(path);
    }

}
