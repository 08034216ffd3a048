package com.bratelio.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bratelio.sdk.BrateLio;
import com.bratelio.sdk.BrateLioVideoAd;

/**
 * The example app's launcher: a screen with the SDK's video ad, which shows the gift dialog.
 * The SDK starts itself when this activity is created.
 */
public class ExampleActivity extends AppCompatActivity {
    /**
     * Set from the gift listener; ExampleApp polls it to know the gift dialog has reported.
     */
    boolean giftShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so AppCompat finds an AppCompat theme when it
        // builds the window.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        setContentView(screen);

        new BrateLioVideoAd(this).appendTo(screen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The listener's onShow fires once, with false when there are no ads to show.
        BrateLio.showGift(this, new BrateLio.GiftDialogListener() {
            @Override
            public void onShow(boolean succ) {
                giftShown = succ;
                System.out.println("gift dialog shown: " + succ);
            }
        });
    }
}
