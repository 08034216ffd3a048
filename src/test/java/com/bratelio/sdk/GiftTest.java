/*
 * Tests the gift dialog opened by BrateLio.showGift: its title, tips and icon grid built from
 * cached ads, and the progress dialog while ads are still loading. It also checks the false result
 * when the service gives no usable ads, the release of dialogs when the activity is recreated, and
 * what tapping an icon opens. Every listener result is appended to shown, so each assertion on
 * that list checks both how many calls there were and their values.
 */
package com.bratelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

public class GiftTest extends SdkTestCase {
    private final List<Boolean> shown = new ArrayList<>();
    /**
     * The method reference appends each onShow result in call order.
     */
    private final BrateLio.GiftDialogListener listener = shown::add;

    /**
     * Finds the dialog fragment by its tag. Returns null while no such fragment exists, so await
     * conditions check for null before calling isShowing.
     */
    private Dialog giftDialog(TestActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bratelio_gift_dialog");
        return fragment == null ? null : fragment.getDialog();
    }

    @Test
    public void showGiftWithLoadedAdsShowsTheGridOfIconAds() throws Exception {
        TestActivity activity = launchWithAds();
        BrateLio.showGift(activity, listener);
        await(() -> giftDialog(activity) != null && giftDialog(activity).isShowing());
        // A list of exactly one true proves the listener was called once and reported success.
        assertEquals(Arrays.asList(true), shown);

        Dialog dialog = giftDialog(activity);
        assertEquals("Free Games", ((TextView) dialog.findViewById(R.id.gift_title)).getText().toString());
        TextView tips = dialog.findViewById(R.id.gift_tips);
        assertEquals("Tap a game to install it", tips.getText().toString());
        assertEquals(View.VISIBLE, tips.getVisibility());

        GridView grid = dialog.findViewById(R.id.gridview);
        // Three cells, one for each of the three icons that launchWithAds waited for.
        assertEquals(3, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(1, null, grid);
        assertEquals("Chess", ((TextView) item.findViewById(R.id.appname)).getText().toString());
        ImageView icon = item.findViewById(R.id.appicon);
        // A cached icon is set as the drawable with no background; the placeholder test below
        // expects the reverse.
        assertNotNull(icon.getDrawable());
        assertNull(icon.getBackground());

        dialog.findViewById(R.id.btn_back).performClick();
        // The dismiss caused by the back button is checked only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void giftDialogsOfRecreatedActivitiesAreLetGo() throws Exception {
        ActivityController<TestActivity> controller = launch();
        awaitCached(3, 2);
        BrateLio.showGift(controller.get(), listener);
        await(() -> giftDialog(controller.get()) != null);
        // Showing the dialog leaves exactly one listener in IconAdManager's list.
        assertEquals(1, listeners(IconAdManager.class));

        // Each rotation restores the shown dialog in a new fragment; the one before is let go.
        controller.recreate();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After two recreations the dialog is showing again, yet the list still holds one
        // listener, so each new fragment's listener replaced the one before.
        assertTrue(giftDialog(controller.get()).isShowing());
        assertEquals(1, listeners(IconAdManager.class));
    }

    @Test
    public void emptyTipsAreHiddenAndUncachedIconsKeepThePlaceholder() throws Exception {
        TestActivity activity = launchWithAds();
        // An empty gift_tips value in the stored config is the case that hides the tips view.
        PreferenceProvider.getOnlineConfig(app).putValue("gift_tips", "");
        // Deleting the first ad's icon file leaves position 0 without an image.
        new File(BrateLioIconAd.getImagePath(app, 0)).delete();
        BrateLio.showGift(activity, listener);
        await(() -> giftDialog(activity) != null && giftDialog(activity).isShowing());

        Dialog dialog = giftDialog(activity);
        assertEquals(View.GONE, dialog.findViewById(R.id.gift_tips).getVisibility());
        GridView grid = dialog.findViewById(R.id.gridview);
        ImageView icon = grid.getAdapter().getView(0, null, grid).findViewById(R.id.appicon);
        assertNull(icon.getDrawable());
        assertNotNull(icon.getBackground());
    }

    @Test
    public void showGiftBeforeTheAdsArriveWaitsWithAProgressDialog() throws Exception {
        // Holding the /promote body back for a second makes showGift run before any ad is cached.
        service.override("/promote", service.promoteResponse().setBodyDelay(1, TimeUnit.SECONDS));
        TestActivity activity = launch().get();
        BrateLio.showGift(activity, listener);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The listener has not been called while the progress dialog is showing.
        assertTrue(shown.isEmpty());

        await(() -> giftDialog(activity) != null && giftDialog(activity).isShowing());
        assertEquals(Arrays.asList(true), shown);
        // The progress dialog is gone once the gift dialog is showing.
        assertFalse(progress.isShowing());
    }

    @Test
    public void showGiftReportsFalseWhenTheServiceHasNoAds() throws Exception {
        // Built without launch(), so no provider start happens; init below starts the SDK once for
        // each answer.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Three answers that each leave no ads to show: an HTTP error, a body without a cnf field,
        // and an empty icon list.
        MockResponse[] answers = {
                new MockResponse().setResponseCode(500),
                new MockResponse().setBody("{\"icon_ad_list\":[{\"bundle_id\":\"com.example.a\",\"icon_url\":\"http://localhost/a.png\"}]}"),
                new MockResponse().setBody("{\"cnf\":[],\"icon_ad_list\":[]}")};
        for (MockResponse answer : answers) {
            service.override("/promote", answer);
            BrateLio.init(activity);
            // showGift is called only after the held fragment reports that loading failed.
            await(() -> GiftDialogHolder.getState().dialogFragment.isAdFailedToLoad());
            // Cleared so that each round checks a single call.
            shown.clear();
            BrateLio.showGift(activity, listener);
            // The false result is already in the list right after the call, with no waiting, and
            // no gift fragment is added.
            assertEquals(Arrays.asList(false), shown);
            assertNull(giftDialog(activity));
        }
    }

    @Test
    public void tappingAnIconOpensItsLink() throws Exception {
        TestActivity activity = launchWithAds();
        BrateLio.showGift(activity, listener);
        await(() -> giftDialog(activity) != null && giftDialog(activity).isShowing());
        GridView grid = giftDialog(activity).findViewById(R.id.gridview);

        // A store URL opens at once, and the tracking link is pinged with uuid, language and country.
        grid.performItemClick(null, 0, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", awaitStartedUrl());
        // A count of 1 returns the first request recorded on that tracking path.
        HttpUrl ping = awaitRequest("/track/com.example.puzzle", 1).getRequestUrl();
        assertEquals(BrateLio.getUUID(app), ping.queryParameter("uuid"));
        assertEquals("en", ping.queryParameter("language"));
        assertEquals("US", ping.queryParameter("country"));

        // Without one, the tracking link's 302 Location opens, else the market page.
        grid.performItemClick(null, 1, 1);
        assertEquals("market://details?id=com.example.chess&referrer=bratelio", awaitStartedUrl());
        grid.performItemClick(null, 2, 2);
        assertEquals("market://details?id=com.example.solitaire", awaitStartedUrl());
    }
}
