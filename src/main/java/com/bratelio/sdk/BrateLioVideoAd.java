/*
 * Shows a muted, looping video ad inside a container the app supplies, with each ad picked through
 * VideoAdManager. Public calls only set fields and post a code to the handler, which does all view
 * work: 0 moves the view into the container, 1 tries to play, 2 stops and hides, 3 resizes. playAd
 * starts an ad only when the view is marked visible, has a parent and is not playing; playing
 * stays true until a hide clears it. VideoAdManager's ready callback posts 1, so an idle view
 * picks up a newly ready ad.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class BrateLioVideoAd {
    private Context context;
    private int adIndex;
    private boolean playing;
    private boolean visible;
    private View rootView = null;
    private VideoView videoView = null;
    private TextView nameView = null;
    private ViewGroup container = null;
    private ViewGroup.LayoutParams layoutParams;
    private ReadyListener readyListener;
    private int width;
    private int height;
    /**
     * Built without a Looper, so it runs on the thread that constructs this object; every view
     * change passes through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Removed from any earlier parent first, since addView throws for a view that
                // already has one.
                if (rootView != null && rootView.getParent() != null)
                    ((ViewGroup)rootView.getParent()).removeView(rootView);
                if (rootView != null && layoutParams != null)
                    rootView.setLayoutParams(layoutParams);
                if (container != null) {
                    container.addView(rootView);
                    visible = true;
                    playAd();
                }
            } else if (msg.what == 1)
                playAd();
            else if (msg.what == 3)
                videoView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            else if (msg.what == 2) {
                // Stops only a view that is showing, but playing is cleared either way so a later
                // play message can start a fresh ad.
                if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
                    if (videoView.isPlaying())
                        videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                    rootView.setVisibility(View.GONE);
                }
                playing = false;
            }
        }
    };

    public BrateLioVideoAd(Context ctx) {
        int size = DeviceInfo.getDefaultAdSize(ctx);
        init(ctx, size, size);
    }

    public BrateLioVideoAd(Context ctx, int width, int height) {
        init(ctx, width, height);
    }

    public void init(Context ctx, int width, int height) {
        context = ctx;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        rootView = inflater.inflate(R.layout.bratelio_video_ad, null);
        videoView = rootView.findViewById(R.id.video_ad_View);
        nameView = rootView.findViewById(R.id.video_ad_name);

        this.width = width;
        this.height = height;
        videoView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        videoView.setVisibility(View.GONE);
        rootView.setVisibility(View.GONE);
        visible = false;

        // -1 means no ad chosen yet; the click listener passes whatever index is current.
        adIndex = -1;
        playing = false;

        container = null;
        layoutParams = null;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Each prepared video plays with sound off and repeats until stopped.
                mp.setVolume(0.0f, 0.0f);
                mp.start();
                mp.setLooping(true);
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoAdManager.openVideoLink(ctx, adIndex);
            }
        });

        readyListener = new ReadyListener() {
            @Override
            public void onReady() {
                handler.sendEmptyMessage(1);
            }
        };
        VideoAdManager.addListener(readyListener);

        // Off the manager while out of a window, so a destroyed activity's view is not kept.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                VideoAdManager.addListener(readyListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                VideoAdManager.removeListener(readyListener);
            }
        });
    }

    private void playAd() {
        if (!visible)
            return;

        // No parent means appendTo has not placed the view yet, so there is nothing to play into.
        if (rootView.getParent() == null)
            return;

        if (videoView.isPlaying() || playing)
            return;

        // A negative index, or an empty path below, posts a hide instead of showing an empty
        // player.
        adIndex = VideoAdManager.selectNextIndex(context);
        if (adIndex < 0) {
            handler.sendEmptyMessage(2);
            return;
        }

        String videoPath = VideoAdManager.getVideoPath(context, adIndex);
        if (TextUtils.isEmpty(videoPath)) {
            handler.sendEmptyMessage(2);
            return;
        }

        // Set before playback so repeated play messages return early while this ad loops.
        playing = true;
        rootView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoPath);
        videoView.start();
        videoView.setBackground(null);
        nameView.setText(VideoAdManager.getVideoName(adIndex));

        // Counted once per start here, not once per loop of the video.
        VideoAdManager.trackImpression(context, adIndex);
    }

    /**
     * The move happens on the handler's pass; null layoutParams keep the view's current ones, and
     * adding it there marks it visible and starts playback.
     */
    public void appendTo(ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams) {
        container = viewGroup;
        this.layoutParams = layoutParams;
        handler.sendEmptyMessage(0);
    }

    /**
     * Only marks it visible and asks to play; the view stays gone until playAd finds an ad with a
     * path.
     */
    public void show() {
        visible = true;
        handler.sendEmptyMessage(1);
    }

    public void hide() {
        visible = false;
        handler.sendEmptyMessage(2);
    }

    /**
     * Takes effect on the next handler pass and resizes only the video view.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        handler.sendEmptyMessage(3);
    }
}
