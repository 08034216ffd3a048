/*
 * Static wrappers that pass icon-ad requests unchanged to IconAdManager: getAdIdList asks it for
 * count ad ids, and the other methods take one of those ids to open its link or read its image
 * path, name or bitmap.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class BrateLioIconAd {
    public static List<Integer> getAdIdList(Context context, int count) {
        return IconAdManager.selectIndexes(context, count);
    }

    public static void clickAdId(Context context, int adId) {
        IconAdManager.openIconLink(context, adId);
    }

    public static String getImagePath(Context context, int adId) {
        return IconAdManager.getIconPath(context, adId);
    }

    public static String getName(int adId) {
        return IconAdManager.getIconName(adId);
    }

    public static Bitmap getImageBitmap(Context context, int adId) {
        return IconAdManager.loadBitmap(context, adId);
    }
}
