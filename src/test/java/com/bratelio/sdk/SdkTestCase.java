/*
 * Sets up and tears down every SDK test and holds shared helpers. Setup clears the static holders
 * by reflection, resets both ad managers, empties the caches, then starts the service and sets
 * bratelio.server. Teardown waits for requests to stop before shutting the service down. The
 * helpers replay an app start, wait on conditions by running the main looper, and read back
 * started activities and recorded requests.
 */
package com.bratelio.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.bratelio.stubs.AdServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * Each test gets a fresh SDK (its process-wide holders emptied), the ad-service stand-in on this
 * machine as the SDK's server, and empty caches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * The authority under which launch() creates the SDK's provider.
     */
    static final String AUTHORITY = "com.bratelio.sdk.bratelioinitprovider";

    public static class TestActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, as AppCompatActivity requires an AppCompat
            // theme.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    protected Application app;
    protected AdServiceStub service;

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each "Class.field" name is resolved by setStatic inside com.bratelio.sdk.
        for (String name : new String[]{"PreferenceProvider.preferences", "PreferenceProvider.onlineConfig",
                "DeviceInfoHolder.instance", "SdkInitializer.sInstance", "GiftDialogHolder.state",
                "RateManagerHolder.rateManager", "ProgressDialogHolder.helper"}) {
            setStatic(name, null);
        }
        // This flag gets a new false AtomicBoolean instead of null.
        setStatic("LifecycleInitializer.initialized", new AtomicBoolean(false));
        IconAdManager.reset();
        VideoAdManager.reset();
        // Caches are emptied before the new service exists, so no file from an earlier test can
        // count as cached.
        deleteCaches();
        service = new AdServiceStub();
        System.setProperty("bratelio.server", service.baseUrl());
    }

    @After
    public void tearDownSdk() throws Exception {
        // The SDK's requests still in flight finish first, so none reaches the next test.
        int seen;
        // Repeats while the request count changed during a 300 ms wait, so the loop ends only
        // after a quiet 300 ms.
        do {
            seen = service.requestCount();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } while (seen != service.requestCount());
        service.shutdown();
        System.clearProperty("bratelio.server");
        deleteCaches();
    }

    /** The app's start: Android creates the SDK's provider, then the launcher activity. */
    protected ActivityController<TestActivity> launch() throws Exception {
        Robolectric.setupContentProvider(BratelioInitProvider.class, AUTHORITY);
        ComponentName launcher = new ComponentName(app, TestActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(TestActivity.class).setup();
    }

    /** Launches and waits until the service's ads and their files are in the caches. */
    protected TestActivity launchWithAds() throws Exception {
        TestActivity activity = launch().get();
        awaitCached(3, 2);
        return activity;
    }

    /** Waits until that many icon and video files are complete in the caches. */
    protected void awaitCached(int icons, int videos) throws Exception {
        await(() -> cached(CacheDirectories.getIconCacheDir(app)) == icons
                && cached(CacheDirectories.getVideoCacheDir(app)) == videos);
    }

    private static int cached(File dir) {
        String[] names = dir.list();
        int count = 0;
        // A folder that does not exist lists as null and counts as zero.
        for (int i = 0; names != null && i < names.length; i++) {
            // Names ending in .d are left out, so only completed files count.
            if (!names[i].endsWith(".d"))
                count++;
        }
        return count;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of a 20 ms sleep bound the wait at about ten seconds plus idle time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        // Reached only when the condition never held within the rounds.
        fail("condition not met in time");
    }

    protected RecordedRequest awaitRequest(String path, int count) throws Exception {
        await(() -> service.requests(path).size() >= count);
        // count is 1-based, so a count of 1 returns the first recorded request on the path.
        return service.requests(path).get(count - 1);
    }

    protected String awaitStartedUrl() throws Exception {
        // A one-element array lets the lambda store the intent. Each call takes one started intent
        // off the queue, so successive calls return URLs in the order the activities were started.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0].getDataString();
    }

    protected void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A package registered this way makes getPackageInfo succeed, so Utils.isInstalled returns
        // true for it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void deleteCaches() {
        for (File dir : new File[]{CacheDirectories.getIconCacheDir(app), CacheDirectories.getVideoCacheDir(app)}) {
            // listFiles returns null for a missing folder, which the loop treats as empty.
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /** How many listeners the ad manager's shared list holds. */
    protected static int listeners(Class<?> manager) throws Exception {
        Field field = manager.getDeclaredField("listeners");
        field.setAccessible(true);
        // get(null) works only because listeners is a static field.
        return ((List<?>) field.get(null)).size();
    }

    protected static void setStatic(String classAndField, Object value) throws Exception {
        // The first part names a class in com.bratelio.sdk and the second one of its declared
        // fields.
        String[] parts = classAndField.split("\\.");
        Field field = Class.forName("com.bratelio.sdk." + parts[0]).getDeclaredField(parts[1]);
        field.setAccessible(true);
        field.set(null, value);
    }
}
