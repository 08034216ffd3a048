package com.bratelio.sdk;

import static com.bratelio.stubs.AdServiceStub.formField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratelio.stubs.AdServiceStub;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.RecordedRequest;

public class StartTest extends SdkTestCase {

    @Test
    public void appStartPostsPromoteStoresConfigAndCachesAds() throws Exception {
        ActivityController<TestActivity> controller = launch();
        RecordedRequest promote = awaitRequest("/promote", 1);
        assertEquals("com.bratelio.sdk", formField(promote, "packagename"));
        assertEquals(BrateLio.getUUID(app), formField(promote, "uuid"));
        assertEquals("2.0.3", formField(promote, "sdkversion"));

        await(() -> cached(CacheDirectories.getIconCacheDir(app)) == 3
                && cached(CacheDirectories.getVideoCacheDir(app)) == 2);
        assertEquals("Free Games", BrateLio.getConfig(app, "gift_title", "AD"));
        assertEquals("Puzzle", BrateLioIconAd.getName(0));

        // A launcher re-created from its saved state does not start the SDK again.
        controller.recreate();
        Thread.sleep(300);
        assertEquals(1, service.requests("/promote").size());
    }

    @Test
    public void initStartsTheSdkAndGetConfigFallsBackToTheDefault() throws Exception {
        assertEquals("none", BrateLio.getConfig(app, "gift_title", "none"));
        BrateLio.init(app);
        awaitRequest("/promote", 1);
        await(() -> "Free Games".equals(BrateLio.getConfig(app, "gift_title", "none")));
        assertEquals("none", BrateLio.getConfig(app, "missing_key", "none"));
    }
}
