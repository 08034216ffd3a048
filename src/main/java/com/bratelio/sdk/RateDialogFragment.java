/*
 * Five-star rating dialog whose title and button texts come from its arguments. Tapping or
 * dragging across the star row sets rating from the touch's x position, and the first choice
 * enables confirm. Both buttons dismiss the dialog and report to the listener held by
 * RateManagerHolder's RateDialogManager: cancel with onClose, confirm with onClick(rating).
 */
package com.bratelio.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RateDialogFragment extends DialogFragment {

    public interface DialogButtonListener {
        void onClick(int rating);
        void onClose();
    }

    private int[] starIds = {
            R.id.bratelio_rate_star_1,
            R.id.bratelio_rate_star_2,
            R.id.bratelio_rate_star_3,
            R.id.bratelio_rate_star_4,
            R.id.bratelio_rate_star_5
    };

    private List<ImageView> starViews = new ArrayList<>();
    /**
     * starSize and starGap are in dp; onViewCreated turns them into the pixel step and row width.
     */
    private int starSize = 36;
    private int starGap = 6;
    private int starStep;
    private int starsMaxWidth;
    private int rating = 0;

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 42 dp at density 2.0 gives 84 px,
     * and 10 dp at 1.5 gives 15.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Missing or null texts fall back in onViewCreated to "Rate Us", "Cancel" and "OK".
     */
    public static RateDialogFragment newInstance(String title,
                                                String btnCancelText,
                                                String btnConfirmText) {
        RateDialogFragment fragment = new RateDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("btnCancelText", btnCancelText);
        bundle.putString("btnConfirmText", btnConfirmText);

        fragment.setArguments(bundle);

        return fragment;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.bratelio_ratedialog, container, false);

        // Cleared first because the list is a field and a re-created view must not keep the old
        // star views.
        starViews.clear();
        for (int i = 0; i < starIds.length; ++i) {
            ImageView iv = result.findViewById(starIds[i]);
            starViews.add(iv);
        }

        View starsContainer = result.findViewById(R.id.bratelio_rate_stars);

        starsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_MOVE) {
                    int x = (int)(event.getX() + 0.5);
                    // Touches left of the row or past its width change nothing but are still
                    // consumed.
                    if (x < 0 || x > starsMaxWidth)
                        return true;
                    // Each star takes one step of star plus gap. At density 2.0 the step is 84 px,
                    // so x = 100 gives 100 / 84 + 1 = 2 stars, x = 0 gives 1, and the right edge,
                    // 408 px, gives 5.
                    int r = x / starStep + 1;
                    if (rating == r)
                        return true;
                    if (r <= 0 || r > 5)
                        return true;
                    // Only one of the two loops runs. Moving from 4 down to 2 unselects indexes 2
                    // and 3, and moving from 1 up to 3 selects indexes 1 and 2.
                    for (int i = r; i < rating; ++i)
                        starViews.get(i).setImageResource(R.drawable.bratelio_rate_star);
                    for (int i = rating; i < r; ++i)
                        starViews.get(i).setImageResource(R.drawable.bratelio_rate_star_selected);
                    // Runs once per view, because rating never returns to 0 until onViewCreated
                    // resets it.
                    if (rating == 0) {
                        Button confirm = getDialog().getWindow().findViewById(R.id.bratelio_rate_confirm_button);
                        confirm.setEnabled(true);
                    }
                    rating = r;
                }
                return true;
            }
        });

        View btnCancel = result.findViewById(R.id.bratelio_rate_close_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is looked up at click time, so it is whichever one showRateDialog
                // stored last.
                getDialog().dismiss();
                RateDialogManager rm = RateManagerHolder.getRateManager();
                if (rm.listener != null)
                    rm.listener.onClose();
            }
        });

        View btnConfirm = result.findViewById(R.id.bratelio_rate_confirm_button);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                RateDialogManager rm = RateManagerHolder.getRateManager();
                if (rm.listener != null)
                    rm.listener.onClick(getRating());
            }
        });

        // With cancel off and back consumed, the user can close the dialog only through its two
        // buttons.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for back swallows the key; other keys go on to normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset with each new view so the touch loops start from zero selected stars.
        rating = 0;

        starStep = dpToPx(starSize + starGap);
        // Five stars and the four gaps between them: 36 * 5 + 6 * 4 = 204 dp.
        starsMaxWidth = dpToPx(starSize * 5 + starGap * 4);

        String title = getArguments().getString("title", "Rate Us");
        String btnCancelText = getArguments().getString("btnCancelText", "Cancel");
        String btnConfirmText = getArguments().getString("btnConfirmText", "OK");

        TextView titleView = view.findViewById(R.id.bratelio_rate_title);
        titleView.setText(title);

        Button btnCancel = view.findViewById(R.id.bratelio_rate_close_button);
        btnCancel.setText(btnCancelText);

        Button btnConfirm = view.findViewById(R.id.bratelio_rate_confirm_button);
        btnConfirm.setText(btnConfirmText);
    }
}
