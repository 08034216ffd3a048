/*
 * Tests BrateLioIconAd's static selection of cached icon ads: round-robin order across calls, at
 * most one visit per ad in each call, skipping ads whose icon file is missing, and leaving out ads
 * for installed apps. It also checks names, image paths, bitmaps and clicks, and that the start
 * removes cache files that no current ad names.
 */
package com.bratelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class IconAdTest extends SdkTestCase {

    @Test
    public void iconAdsGiveCachedAdsRoundRobinWithNamesImagesAndClicks() throws Exception {
        launchWithAds();
        // Round robin across calls: the first call returns 0 and 1, and the next starts at 2 and
        // wraps around to 0.
        assertEquals(Arrays.asList(0, 1), BrateLioIconAd.getAdIdList(app, 2));
        assertEquals(Arrays.asList(2, 0), BrateLioIconAd.getAdIdList(app, 2));
        assertEquals("Solitaire", BrateLioIconAd.getName(2));

        String path = BrateLioIconAd.getImagePath(app, 2);
        // The path is the icon cache folder plus the MD5 hex key of the icon's URL.
        assertEquals(CacheDirectories.getIconCacheDir(app).getPath() + "/" + Utils.toFileKey(service.baseUrl() + "/files/solitaire.png"), path);
        Bitmap bitmap = BrateLioIconAd.getImageBitmap(app, 2);
        assertEquals(48, bitmap.getWidth());

        BrateLioIconAd.clickAdId(app, 2);
        assertEquals("market://details?id=com.example.solitaire", awaitStartedUrl());
    }

    @Test
    public void selectionVisitsEachAdOnceAndSkipsUncachedIcons() throws Exception {
        launchWithAds();
        // Asking for five of three ads gives each ad once, and asking for zero gives an empty
        // list.
        assertEquals(Arrays.asList(0, 1, 2), BrateLioIconAd.getAdIdList(app, 5));
        assertEquals(Arrays.asList(), BrateLioIconAd.getAdIdList(app, 0));

        new File(BrateLioIconAd.getImagePath(app, 1)).delete();
        // With icon 1's file gone, a request for three returns only 0 and 2, and its path and
        // bitmap are null.
        assertEquals(Arrays.asList(0, 2), BrateLioIconAd.getAdIdList(app, 3));
        assertEquals(null, BrateLioIconAd.getImagePath(app, 1));
        assertEquals(null, BrateLioIconAd.getImageBitmap(app, 1));
    }

    @Test
    public void adsOfInstalledAppsAreLeftOut() throws Exception {
        installApp("com.example.chess");
        installApp("com.example.racer");
        launch();
        // Two of the three icons and one of the two videos remain after the installed apps are
        // left out.
        awaitCached(2, 1);
        assertEquals(Arrays.asList(0, 1), BrateLioIconAd.getAdIdList(app, 3));
        // The remaining ads are renumbered, so Solitaire moves to id 1 and Golf becomes video 0.
        assertEquals("Solitaire", BrateLioIconAd.getName(1));
        assertEquals("Golf", VideoAdManager.getVideoName(0));
        // An id past the end gives an empty name, not null.
        assertEquals("", VideoAdManager.getVideoName(1));
    }

    @Test
    public void startRemovesCachedFilesThatNoAdNames() throws Exception {
        // An unknown icon name, a .d file named after a current ad's icon, and an unknown video
        // name; all three must be removed.
        File[] strays = {
                new File(CacheDirectories.getIconCacheDir(app), "old"),
                new File(CacheDirectories.getIconCacheDir(app), Utils.toFileKey(service.baseUrl() + "/files/puzzle.png") + ".d"),
                new File(CacheDirectories.getVideoCacheDir(app), "old")};
        for (File stray : strays) {
            stray.getParentFile().mkdirs();
            assertTrue(stray.createNewFile());
        }
        launchWithAds();
        for (File stray : strays) {
            assertFalse(stray.getPath(), stray.exists());
        }
    }
}
