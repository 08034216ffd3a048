/*
 * Tests how the SDK starts. It checks the /promote request and what the start stores and caches,
 * and the init and getConfig default paths. It checks that a restored launcher starts the SDK
 * again only in a new process. It also covers install reports from a referrer broadcast or the
 * Play install referrer, each resent on later starts until acknowledged and not sent after that.
 */
package com.bratelio.sdk;

import static com.bratelio.stubs.AdServiceStub.formField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.bratelio.stubs.PlayStoreStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class StartTest extends SdkTestCase {

    @Test
    public void appStartPostsPromoteStoresConfigAndCachesAds() throws Exception {
        ActivityController<TestActivity> controller = launch();
        RecordedRequest promote = awaitRequest("/promote", 1);
        // The form fields carry the app package, the stored UUID and the SDK version.
        assertEquals("com.bratelio.sdk", formField(promote, "packagename"));
        assertEquals(BrateLio.getUUID(app), formField(promote, "uuid"));
        assertEquals("2.0.3", formField(promote, "sdkversion"));

        awaitCached(3, 2);
        assertEquals("Free Games", BrateLio.getConfig(app, "gift_title", "AD"));
        assertEquals("Puzzle", BrateLioIconAd.getName(0));

        // A launcher re-created from its saved state does not start the SDK again.
        controller.recreate();
        // The sleep gives any second request time to arrive before the count is read.
        Thread.sleep(300);
        assertEquals(1, service.requests("/promote").size());

        // Restored from that state after the system killed the process, it starts the SDK again.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A different pid makes the same saved bundle look as if it came from a new process.
        ShadowProcess.setPid(Process.myPid() + 1);
        Robolectric.buildActivity(TestActivity.class).setup(saved);
        awaitRequest("/promote", 2);
    }

    @Test
    public void initStartsTheSdkAndGetConfigFallsBackToTheDefault() throws Exception {
        assertEquals("none", BrateLio.getConfig(app, "gift_title", "none"));
        BrateLio.init(app);
        awaitRequest("/promote", 1);
        await(() -> "Free Games".equals(BrateLio.getConfig(app, "gift_title", "none")));
        assertEquals("none", BrateLio.getConfig(app, "missing_key", "none"));
    }

    @Test
    public void referrerBroadcastIsStoredAndReportedOnce() throws Exception {
        // Sent to the app's own package with the referrer extra that the receiver stores.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=mail"));
        RecordedRequest install = awaitRequest("/install", 1);
        assertEquals("utm_source=mail", formField(install, "referrer"));
        // A broadcast referrer is sent without a type field; the Play referrer test expects "gp".
        assertEquals(null, formField(install, "type"));
        await(() -> PreferenceProvider.getPreferences(app).isReferrerSent());

        // Once acknowledged it is not sent again; an empty referrer is stored as "self".
        new BrateLioReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        Thread.sleep(300);
        assertEquals(1, service.requests("/install").size());
        assertEquals("self", PreferenceProvider.getPreferences(app).getRawReferrer());
    }

    @Test
    public void installReportIsResentOnLaterStartsUntilAcknowledged() throws Exception {
        AppPreferences prefs = PreferenceProvider.getPreferences(app);
        prefs.setRawReferrer("utm_source=mail");
        // An HTTP 200 answer whose body holds code 500 does not count as an acknowledgement.
        service.override("/install", new MockResponse().setBody("{\"code\":500}"));
        BrateLio.init(app);
        awaitRequest("/promote", 1);
        Thread.sleep(300);
        // Storing a referrer and starting once sends no install report on that start.
        assertEquals("never on the first start", 0, service.requests("/install").size());

        BrateLio.init(app);
        awaitRequest("/install", 1);
        Thread.sleep(300);
        // The second start sends the report, but the refused answer leaves it unacknowledged.
        assertFalse(prefs.isReferrerSent());

        // A null override restores the service's normal answer, so the third start's report is
        // acknowledged.
        service.override("/install", null);
        BrateLio.init(app);
        awaitRequest("/install", 2);
        await(prefs::isReferrerSent);
        BrateLio.init(app);
        awaitRequest("/promote", 4);
        Thread.sleep(300);
        // The fourth start sends /promote but no third install report.
        assertEquals(2, service.requests("/install").size());
    }

    @Test
    public void playInstallReferrerIsStoredAndReportedOnceAsGp() throws Exception {
        // Registers "utm_source=play" as the referrer the store returns.
        PlayStoreStub.install(app, "utm_source=play");
        BrateLio.init(app);
        RecordedRequest install = awaitRequest("/install", 1);
        assertEquals("gp", formField(install, "type"));
        assertEquals("utm_source=play", formField(install, "referrer"));
        AppPreferences prefs = PreferenceProvider.getPreferences(app);
        await(prefs::isGpReferrerSent);
        assertEquals("utm_source=play", prefs.getRawGpReferrer());

        BrateLio.init(app);
        awaitRequest("/promote", 2);
        Thread.sleep(300);
        // After the acknowledgement, the next start sends /promote but no second install report.
        assertEquals(1, service.requests("/install").size());
    }
}
