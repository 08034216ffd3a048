/*
 * Drives the example app end to end under Robolectric and prints what happened instead of
 * asserting. It points the SDK at a local ad service through the bratelio.server property and
 * registers an install referrer. It then creates the SDK's provider and the launcher activity in
 * app-start order. It pumps the main looper until the gift dialog has reported success, the video
 * plays and an install report has arrived, or until the loop runs out. Last, it prints the stored
 * config, the gift dialog's icon names, the video state and the request count per path.
 */
package com.bratelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bratelio.sdk.BrateLio;
import com.bratelio.sdk.BratelioInitProvider;
import com.bratelio.sdk.R;
import com.bratelio.stubs.AdServiceStub;
import com.bratelio.stubs.PlayStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric, which stands for Android here, against the ad-service
 * and Play Store stand-ins: Android creates the SDK's provider at app start, then launches
 * ExampleActivity, and the run prints what the SDK did. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        AdServiceStub service = new AdServiceStub();
        // Set before the provider and activity are created below, so any SDK start they trigger
        // already finds it.
        System.setProperty("bratelio.server", service.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Registers the referrer "utm_source=example"; the wait below also waits for at least one
        // /install request.
        PlayStoreStub.install(app, "utm_source=example");

        // The provider is created before the activity, in the order Android uses when the app
        // process starts.
        Robolectric.setupContentProvider(BratelioInitProvider.class, "com.bratelio.sdk.bratelioinitprovider");
        ComponentName launcher = new ComponentName(app, ExampleActivity.class);
        // Gives the package manager a MAIN/LAUNCHER entry for ExampleActivity, as a manifest
        // would.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        VideoView video = (VideoView) activity.findViewById(R.id.video_ad_View);
        // At most 500 rounds of a 20 ms sleep, about ten seconds plus idle time. The loop ends
        // early once all three conditions hold. On timeout it does not fail; it prints whatever
        // state was reached. giftShown is set by ExampleActivity's listener.
        for (int i = 0; i < 500 && !(activity.giftShown && video.isPlaying() && service.requests("/install").size() > 0); i++) {
            // Runs the work queued on the main looper; the sleep gives background work time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The empty default is printed when a key is not in the stored config.
        System.out.println("config received: gift_title=" + BrateLio.getConfig(app, "gift_title", "")
                + ", gift_tips=" + BrateLio.getConfig(app, "gift_tips", "")
                + ", rate_probability=" + BrateLio.getConfig(app, "rate_probability", ""));
        // Null when the gift dialog was never shown, and then the icon listing is skipped.
        DialogFragment gift = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bratelio_gift_dialog");
        if (gift != null) {
            GridView grid = gift.getDialog().findViewById(R.id.gridview);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build a fresh item view for each position.
                TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.appname);
                System.out.println("icon ad in the gift dialog: " + name.getText());
            }
        }
        TextView videoName = (TextView) activity.findViewById(R.id.video_ad_name);
        System.out.println("video ad playing: " + video.isPlaying() + ", " + videoName.getText()
                + " from " + shadowOf(video).getVideoPath());
        // One count for the ad request and one for the install report.
        for (String path : new String[]{"/promote", "/install"}) {
            System.out.println("requests to the ad service's " + path + ": " + service.requests(path).size());
        }
    }
}
