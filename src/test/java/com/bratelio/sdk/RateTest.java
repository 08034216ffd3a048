/*
 * Tests the rate dialog and the rules around it. The dialog part covers picking stars by touch,
 * the dialog staying open on back and outside taps, and the listener's show, click and close
 * events. The rules part covers one show per start and none after a rate click, the
 * rate_probability config, text fallback by locale, the UUID, and the GameRate bridge that a game
 * calls. Each listener event is recorded as a string, so one list assertion checks both order and
 * values.
 */
package com.bratelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.cocos2dx.cpp.GameRate;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class RateTest extends SdkTestCase {
    private final List<String> events = new ArrayList<>();
    private final BrateLio.RateDialogListener listener = new BrateLio.RateDialogListener() {
        @Override
        public void onShow(boolean show) {
            events.add("show " + show);
        }

        @Override
        public void onClick(int stars) {
            events.add("click " + stars);
        }

        @Override
        public void onClose() {
            events.add("close");
        }
    };

    /**
     * Running the looper lets the fragment be added before it is looked up. Returns null when the
     * call showed nothing.
     */
    private Dialog showRate(TestActivity activity) throws Exception {
        BrateLio.showRateDialog(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bratelio_rate_dialog");
        return fragment == null ? null : fragment.getDialog();
    }

    /**
     * Sends one touch event at height 10 inside the stars view; the action decides whether it
     * starts or continues a drag.
     */
    private static void drag(View stars, int action, float x) {
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /**
     * Counts the star images whose drawable was created from the selected-star resource.
     */
    private static int selectedStars(Dialog dialog) {
        int count = 0;
        for (int id : new int[]{R.id.bratelio_rate_star_1, R.id.bratelio_rate_star_2, R.id.bratelio_rate_star_3,
                R.id.bratelio_rate_star_4, R.id.bratelio_rate_star_5}) {
            ImageView star = dialog.findViewById(id);
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.bratelio_rate_star_selected)
                count++;
        }
        return count;
    }

    @Test
    public void rateDialogPicksStarsByDragAndReportsConfirm() throws Exception {
        TestActivity activity = launchWithAds();
        Dialog dialog = showRate(activity);
        assertTrue(dialog.isShowing());
        assertEquals("Rate Us", ((TextView) dialog.findViewById(R.id.bratelio_rate_title)).getText().toString());
        View confirm = dialog.findViewById(R.id.bratelio_rate_confirm_button);
        // Confirm stays disabled until at least one star is picked.
        assertFalse(confirm.isEnabled());

        // Stars are 36dp with 6dp between them: at density 1, x = 100 falls on the third.
        View stars = dialog.findViewById(R.id.bratelio_rate_stars);
        drag(stars, MotionEvent.ACTION_DOWN, 100);
        assertEquals(3, selectedStars(dialog));
        assertTrue(confirm.isEnabled());
        // Star n spans 42(n-1) to 42(n-1)+36, so 200 lies past the last star and selects all five.
        drag(stars, MotionEvent.ACTION_MOVE, 200);
        assertEquals(5, selectedStars(dialog));
        // 300 also stays at five, because the count is capped at the number of stars.
        drag(stars, MotionEvent.ACTION_MOVE, 300);
        assertEquals(5, selectedStars(dialog));
        // 50 lies inside the second star, 42 to 78, so the selection drops back to two.
        drag(stars, MotionEvent.ACTION_MOVE, 50);
        assertEquals(2, selectedStars(dialog));

        // Neither back nor a tap outside closes it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        confirm.performClick();
        await(() -> !dialog.isShowing());
        // Confirm reports the count current at the click, two here.
        assertEquals(List.of("show true", "click 2"), events);
    }

    @Test
    public void rateDialogShowsOncePerStartAndNeverAfterARateClick() throws Exception {
        TestActivity activity = launchWithAds();
        Dialog dialog = showRate(activity);
        dialog.findViewById(R.id.bratelio_rate_close_button).performClick();
        await(() -> !dialog.isShowing());
        showRate(activity);
        // The second showRate in the same start reports false and adds no close event.
        assertEquals(List.of("show true", "close", "show false"), events);

        // Each init counts as a new start. The rate can show again after a plain start, but never
        // after clickToRate, even across the next init.
        BrateLio.init(activity);
        assertTrue(BrateLio.isTimeToShowRate(activity));
        BrateLio.init(activity);
        BrateLio.clickToRate(activity);
        assertFalse(BrateLio.isTimeToShowRate(activity));
        BrateLio.init(activity);
        assertFalse(BrateLio.isTimeToShowRate(activity));
    }

    @Test
    public void clickToRateOpensTheAppsMarketPage() throws Exception {
        BrateLio.clickToRate(app);
        // The market URL carries the app's own package name, and the click is stored as "yes".
        assertEquals("market://details?id=com.bratelio.sdk", awaitStartedUrl());
        assertEquals("yes", PreferenceProvider.getPreferences(app).getRateClick());
    }

    @Test
    public void rateProbabilityFromTheConfigSetsTheChance() throws Exception {
        RateDialogManager manager = RateManagerHolder.getRateManager();
        // 0 and 100 are the two ends, so every one of 1000 draws must agree with the expected
        // result.
        for (String probability : new String[]{"0", "100"}) {
            PreferenceProvider.getOnlineConfig(app).putValue("rate_probability", probability);
            for (int i = 0; i < 1000; i++) {
                // createDialog runs before each draw, as it does before a real show.
                manager.createDialog(app);
                assertEquals(probability.equals("100"), manager.shouldShowRate(app));
            }
        }
    }

    @Test
    public void rateTextsFallBackFromLanguageAndCountryToLanguageToEnglish() throws Exception {
        // An exact language and country match, the other Chinese script, French in Canada falling
        // back to French, and Finnish falling back to English.
        String[][] cases = {{"zh-rCN", "给我们评分"}, {"zh-rTW", "給我們評分"}, {"fr-rCA", "Évaluer cette application"}, {"fi-rFI", "Rate Us"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // Emptied after each locale change, as setUpSdk does, before the manager is fetched
            // again.
            setStatic("DeviceInfoHolder.instance", null);
            RateDialogManager manager = RateManagerHolder.getRateManager();
            manager.createDialog(app);
            // c[0] is the failure message, so a failing case names its locale.
            assertEquals(c[0], c[1], manager.dialogFragment.getArguments().getString("title"));
            assertEquals(c[0], c[1], GameRate.getTitle(app));
        }
    }

    @Test
    public void uuidIsMadeOnceAndAnEmptyOneIsIgnored() {
        String uuid = BrateLio.getUUID(app);
        // 36 characters is the length of a standard hyphenated UUID string.
        assertEquals(36, uuid.length());
        assertEquals(uuid, BrateLio.getUUID(app));
        // An empty value leaves the stored UUID unchanged; a non-empty one replaces it.
        BrateLio.setUUID(app, "");
        assertEquals(uuid, BrateLio.getUUID(app));
        BrateLio.setUUID(app, "player-42");
        assertEquals("player-42", BrateLio.getUUID(app));
    }

    @Test
    public void gameRateGoesToTheSdksRateRulesAndTexts() throws Exception {
        RuntimeEnvironment.setQualifiers("de-rAT");
        BrateLio.init(app);
        assertEquals("de", GameRate.getLanguage(app));
        assertEquals("AT", GameRate.getCounty(app));
        assertEquals("Stimmen Sie für uns ab", GameRate.getTitle(app));
        // The description must differ from the title, and the button text is checked separately.
        assertNotEquals(GameRate.getTitle(app), GameRate.getDesc(app));
        assertTrue(GameRate.getDesc(app).startsWith("Wenn Ihnen diese App"));
        assertEquals("Jetzt", GameRate.getBtnText(app));

        // The first isShow in a start is true and the second is false; after a click and a new
        // init it stays false.
        assertTrue(GameRate.isShow(app));
        assertFalse(GameRate.isShow(app));
        GameRate.click(app, "market://details?id=com.bratelio.sdk");
        assertEquals("market://details?id=com.bratelio.sdk", awaitStartedUrl());
        BrateLio.init(app);
        assertFalse(GameRate.isShow(app));
    }
}
