/*
 * Full-screen dialog that lists icon ads in a grid and tracks whether the ad list has loaded. Its
 * AdCacheListener on IconAdManager sets adLoaded or adFailed and posts to the handler, which calls
 * the listener from setCallbackListener or redraws the grid when an icon is cached. The grid's ids
 * are reread from IconAdManager's not-installed list on each resume, and grid updates run only
 * while resumed. BrateLio.showGift reads the two flags to decide whether to show the dialog,
 * report failure or wait.
 */
package com.bratelio.sdk;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class GiftDialogFragment extends DialogFragment {

    /**
     * True between onResume and onPause; messages 1 and 2 touch the grid only then.
     */
    private boolean resumed;
    /**
     * adLoaded and adFailed are only ever set to true after construction, so each keeps the first
     * outcome reported to this instance.
     */
    private boolean adLoaded;
    private boolean adFailed;
    private GridView gridView;
    private GiftAdapter adapter;
    private List<Integer> adIds;
    private BrateLio.GiftDialogListener listener;
    private Handler handler;
    private AdCacheListener cacheListener;

    public GiftDialogFragment() {
        resumed = false;
        adLoaded = false;
        adFailed = false;
        gridView = null;
        adapter = null;
        adIds = null;
        listener = null;

        // Message codes: 1 redraws the grid, 2 rereads the ad ids and then redraws, and 3 and 4
        // report onShow(true) and onShow(false).
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (resumed && adapter != null)
                        adapter.notifyDataSetChanged();
                } else if (msg.what == 2) {
                    if (resumed && adapter != null) {
                        // Replaces the list with IconAdManager's current not-installed ids before
                        // redrawing.
                        adIds = IconAdManager.getNotInstalledIndexes(getContext());
                        adapter.notifyDataSetChanged();
                    }
                } else if (msg.what == 3) {
                    if (listener != null)
                        listener.onShow(true);
                } else if (msg.what == 4) {
                    if (listener != null)
                        listener.onShow(false);
                }
            }
        };

        // Registered when built, so the flags follow the ads before the first show; a destroyed
        // fragment is taken off the manager until it is created again.
        cacheListener = new AdCacheListener() {
            @Override
            public void onAdsAvailable() {
                adLoaded = true;
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onAdsEmpty() {
                adFailed = true;
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onIconCached() {
                handler.sendEmptyMessage(1);
            }
        };
        IconAdManager.addListener(cacheListener);
    }

    public static GiftDialogFragment newInstance() {
        return new GiftDialogFragment();
    }

    public boolean isAdFailedToLoad() {
        return adFailed;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IconAdManager.addListener(cacheListener);
    }

    @Override
    public void onDestroy() {
        IconAdManager.removeListener(cacheListener);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // requestFeature must run before the dialog's content is set, so it comes ahead of the
        // superclass call that sets it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        // A transparent background and MATCH_PARENT in both directions make the dialog fill the
        // screen with only the layout's own drawing.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bratelio_giftview, container, false);
        gridView = view.findViewById(R.id.gridview);
        adapter = new GiftAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With a null list getItem gives -1, which opens nothing; the grid is redrawn
                // after every click.
                int adId = (Integer) adapter.getItem(i);
                if (adId != -1)
                    IconAdManager.openIconLink(getContext(), adId);
                handler.sendEmptyMessage(1);
            }
        });

        // Only dismisses the dialog; no listener is told.
        ImageView backView = view.findViewById(R.id.btn_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = getDialog();
                dialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Posted, not called directly, so the ad list is read on the handler's pass after the
        // resume finishes.
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults passed are "AD" for the title and an empty string for tips, and empty tips hide
        // the tips line.
        String title = PreferenceProvider.getConfigValue(getContext(), "gift_title", "AD");
        String tips = PreferenceProvider.getConfigValue(getContext(), "gift_tips", "");

        TextView titleView = view.findViewById(R.id.gift_title);
        titleView.setText(title);

        TextView titleTips = view.findViewById(R.id.gift_tips);
        if (tips.equals("")) {
            titleTips.setVisibility(View.GONE);
        } else {
            titleTips.setText(tips);
            titleTips.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any earlier listener; only the latest one gets messages 3 and 4.
     */
    public void setCallbackListener(BrateLio.GiftDialogListener cb) {
        listener = cb;
    }

    final class GiftAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero items until the first message 2 after a resume fills adIds.
            return adIds == null ? 0 : adIds.size();
        }

        @Override
        public Object getItem(int i) {
            return adIds == null ? -1 : adIds.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Returns null when the list is empty. Otherwise it shows the bitmap when loadBitmap
         * returns one, keeps the layout's background when it does not, sets the name and always
         * hides the new flag.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View result = null;

            if (adIds != null && adIds.size() != 0) {
                int adId = adIds.get(i);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                result = inflater.inflate(R.layout.bratelio_giftview_item, null);

                ImageView icon = result.findViewById(R.id.appicon);
                ImageView newView = result.findViewById(R.id.newflag);
                TextView nameView = result.findViewById(R.id.appname);

                Bitmap bmp = IconAdManager.loadBitmap(getContext(), adId);
                if (bmp != null) {
                    icon.setBackground(null);
                    icon.setImageBitmap(bmp);
                }

                newView.setVisibility(View.INVISIBLE);
                nameView.setText(IconAdManager.getIconName(adId));
            }

            return result;
        }
    }
}
