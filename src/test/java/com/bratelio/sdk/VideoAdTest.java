/*
 * Exercises the video ad on Robolectric through helpers inherited from SdkTestCase. The first test
 * follows one BrateLioVideoAd through playback, impression, clicks, hide, show and resizing. The
 * second checks that destroying the host activity unregisters the ad from VideoAdManager. The
 * third checks how selectNextIndex walks the cached videos. The assertions expect two cached
 * videos, at indices 0 and 1.
 */
package com.bratelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import okhttp3.HttpUrl;

public class VideoAdTest extends SdkTestCase {

    @Test
    public void videoAdPlaysMutedLoopingAndFollowsHideShowSizeAndClicks() throws Exception {
        TestActivity activity = launchWithAds();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        BrateLioVideoAd ad = new BrateLioVideoAd(activity, 200, 200);
        ad.appendTo(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The ad view may be added later than appendTo returns, so the test waits for the single
        // root before searching inside it.
        await(() -> container.getChildCount() == 1);

        View root = container.getChildAt(0);
        VideoView video = root.findViewById(R.id.video_ad_View);
        // The first video shown is index 0, the first value selectNextIndex returns in the third
        // test.
        assertEquals(VideoAdManager.getVideoPath(app, 0), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals("Racer", ((TextView) root.findViewById(R.id.video_ad_name)).getText().toString());
        HttpUrl impression = awaitRequest("/impression/com.example.racer", 1).getRequestUrl();
        assertEquals(BrateLio.getUUID(app), impression.queryParameter("uuid"));

        // The shadow VideoView never prepares a real player, so the test prepares its own with
        // 1000 ms of fake media and feeds it to the view's prepared listener to see what the ad
        // sets: looping, and volume 0 on both channels.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad.mp4");
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

        // Racer has no store URL: a click opens its tracking link's 302 Location.
        root.performClick();
        assertEquals("market://details?id=com.example.racer&referrer=bratelio", awaitStartedUrl());

        ad.hide();
        await(() -> root.getVisibility() == View.GONE);
        assertFalse(video.isPlaying());

        // Showing again moves on to index 1, whose ad has a store URL, so this click opens that
        // URL with no redirect.
        ad.show();
        await(video::isPlaying);
        assertEquals(VideoAdManager.getVideoPath(app, 1), shadowOf(video).getVideoPath());
        root.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.golf", awaitStartedUrl());

        // The size is applied to the VideoView's layout params, not to the root.
        ad.setSize(120, 80);
        await(() -> video.getLayoutParams().width == 120 && video.getLayoutParams().height == 80);
    }

    @Test
    public void videoAdOfADestroyedActivityIsLetGo() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        FrameLayout container = new FrameLayout(controller.get());
        controller.get().setContentView(container);
        new BrateLioVideoAd(controller.get()).appendTo(container, new FrameLayout.LayoutParams(100, 100));
        await(() -> container.getChildCount() == 1);
        // The attached ad is VideoAdManager's one listener, and destroying the activity must bring
        // the count to 0.
        assertEquals(1, listeners(VideoAdManager.class));

        controller.pause().stop().destroy();
        assertEquals(0, listeners(VideoAdManager.class));
    }

    @Test
    public void nextVideoWrapsAroundAndFallsBackToTheFirstCachedOne() throws Exception {
        launchWithAds();
        // Selection cycles 0, 1, 0 while both files exist, keeps returning 0 once file 1 is gone,
        // and returns -1 when no file is left.
        assertEquals(0, VideoAdManager.selectNextIndex(app));
        assertEquals(1, VideoAdManager.selectNextIndex(app));
        assertEquals(0, VideoAdManager.selectNextIndex(app));

        new File(VideoAdManager.getVideoPath(app, 1)).delete();
        assertEquals(0, VideoAdManager.selectNextIndex(app));
        assertEquals(0, VideoAdManager.selectNextIndex(app));

        new File(VideoAdManager.getVideoPath(app, 0)).delete();
        assertEquals(-1, VideoAdManager.selectNextIndex(app));
    }
}
