package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import java.util.HashMap;

import org.json.JSONException;

public final class Banner extends ViewFlipper {
    private static final String TAG = Banner.class.getName();
    private static final String BANNER_PATH = "ad/banner";
    private BannerAd banner1;
    private BannerAd banner2;
    /**
     * autoRollover and stopped are set together, but for a detached banner, which is only stopped;
     * tryIn schedules nothing unless both allow it.
     */
    private boolean autoRollover = true;
    private boolean stopped = false;
    private RolloverTimerTask rolloverTask;
    private boolean show1 = true;
    private boolean forceLoad = false;
    private PowerManager powerManager;
    private TapForTap.InitializationListener initializeResponseListener;
    private BannerListener bannerListener;
    private GestureDetector gestureDetector;
    /**
     * Static, so the last Activity passed to any Banner is shared by every instance and used by
     * hide and show.
     */
    public static Activity activity;
    /**
     * The listener interface for receiving banner events. The class that is
     * interested in the events of a banner must implement this interface, and
     * pass a class that implements this interface then call setListener(). That
     * object's methods will then be called for specific events.
     * <p/>
     * You will need to add code to these methods to implement popups, adjust
     * layout, etc. in response to a success, fail, or tap.
     */
    public interface BannerListener {
        /**
         * Called when the banner successfully loads an ad.
         * <p/>
         * You will want to adjust the layout to account for the new banner
         * height and width, if they've changed.
         */
        void bannerOnReceive(Banner banner);

        /**
         * Called when a new ad fails to load.
         */
        void bannerOnFail(Banner banner, String message, Throwable e);

        /**
         * Called when the banner is tapped.
         * <p/>
         * You might use this opportunity to warn the user that they're about
         * to leave your app.
         */
        void bannerOnTap(Banner banner);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, new BannerListener() {
            @Override
            public void bannerOnReceive(Banner banner) {
            }

            @Override
            public void bannerOnFail(Banner banner, String message, Throwable e) {
            }

            @Override
            public void bannerOnTap(Banner banner) {
            }
        });
        // The XML constructor starts ads even in edit mode; startShowingAds itself returns early
        // there, so nothing runs in the layout editor.
        this.startShowingAds();
    }

    private Banner(Context context, BannerListener listener) {
        super(context);
        init(context, listener);
    }

    public static Banner create(Context context, BannerListener listener) {
        Banner banner = new Banner(context, listener);
        if (!banner.isInEditMode()) {
            banner.startShowingAds();
        }
        return banner;
    }

    public static Banner create(Context context) {
        return create(context, DefaultBannerListener.DEFAULT_LISTENER);
    }

    private void init(Context context, BannerListener listener) {
        if(context instanceof Activity){
            //retain instance of activity. This is needed if you would have to runOnUIThread.
            activity = (Activity)context;
        }

        // In edit mode every collaborator stays null, so all public methods that touch them must
        // check isInEditMode first.
        if (isInEditMode()) {
            initializeResponseListener = null;
            bannerListener = null;
            banner1 = null;
            banner2 = null;
            rolloverTask = null;
            powerManager = null;
        } else {
            bannerListener = listener;
            gestureDetector = new GestureDetector(getContext().getApplicationContext(), new GestureListener());

            enableAnimation();
            banner1 = createBannerAd(context, listener);
            banner2 = createBannerAd(context, listener);
            // banner2 is added before banner1, so child indices are banner2 at 0 and banner1 at 1.
            addView(banner2);
            addView(banner1);
            initializeResponseListener = getInitializeResponseListener();
            TapForTap.addInitializationListener(initializeResponseListener);
            rolloverTask = new RolloverTimerTask(new Runnable() {
                public void run() {
                    getBannerAd(true);
                }
            });
            powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        }
    }

    /**
     * Start automatically rolling over.
     */
    public void startShowingAds() {
        if (!isInEditMode()) {
            // Stopping first cancels any pending timer, so a second start never leaves two
            // schedules running.
            stopShowingAds();
            autoRollover = true;
            stopped = false;
            // The first request is scheduled after 1 ms rather than run inline.
            if (rolloverTask.isStopped()) tryIn(1);
        }
    }

    /**
     * Stop automatically rolling over.
     */
    public void stopShowingAds() {
        if (!isInEditMode()) {
            autoRollover = false;
            stopped = true;
            rolloverTask.stopTimerTask();
        }
    }

    /**
     * Hide this banner and stop it from requesting ads and rolling over.
     */
    public void hide() {
        // Run on UI Thread so that TapForTap doesn't get a CalledFromWrongThreadException.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                stopShowingAds();
            }
        });
    }

    /**
     * Show this banner and begin requesting ads and rolling over.
     */
    public void show() {
        // Run on UI Thread so that TapForTap doesn't get a CalledFromWrongThreadException.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                startShowingAds();
            }
        });
    }

    /**
     * Sets the default slide animations used when changing banners.
     */
    public void enableAnimation() {
        setInAnimation(getDefaultInAnimation());
        setOutAnimation(getDefaultOutAnimation());
    }

    /**
     * Clears the in and out animations used when changing banners.
     */
    public void disableAnimation() {
        setInAnimation(null);
        setOutAnimation(null);
    }

    /**
     * Enable forceLoad.
     */
    public void enableForceLoad() {
        forceLoad = true;
    }

    /**
     * Disable forceLoad.
     */
    public void disableForceLoad() {
        forceLoad = false;
    }

    /**
     * Set the listener for this banner.
     *
     * @param bannerListener the context will be notified on success and failure.
     */
    public void setListener(BannerListener bannerListener) {
        // A null listener is replaced by the default so the post callbacks never dereference null.
        if (bannerListener == null) {
            this.bannerListener = DefaultBannerListener.DEFAULT_LISTENER;
            this.banner1.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
            this.banner2.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
        } else {
            this.bannerListener = bannerListener;
            this.banner1.setResponseListener(bannerListener);
            this.banner2.setResponseListener(bannerListener);
        }
    }

    /**
     * Manually load the next ad.
     */
    public void showNewAd() {
        getBannerAd(false);
    }

    private void getBannerAd(final boolean tryAgain) {
        TapForTapLog.d("Banner:" + this.hashCode(), "getting a new ad for " + (show1 ? "first" : "second") + " banner.");

        // Each skip reason has its own retry delay: 15 s uninitialized, 30 s screen off, 5 s
        // unmeasured, 2 s hidden or expanded. Manual loads (tryAgain false) just return.
        if (!TapForTap.isInitialized) {
            TapForTapLog.d("Banner", "TapForTap is not initialized, skipping adRequest.");
            if (tryAgain) tryIn(15 * 1000);
            return;
        }

        // A forced load goes ahead with the screen off or the banner not visible.
        if (!forceLoad && !powerManager.isScreenOn()) {
            TapForTapLog.d("Banner", "Screen is off, skipping adRequest.");
            if (tryAgain) tryIn(30 * 1000);
            return;
        }

        if (getHeight() == 0 || getWidth() == 0) {
            TapForTapLog.d("Banner", "Banner doesn't have a width or height yet, skipping adRequest.");
            if (tryAgain) tryIn(5 * 1000);
            return;
        }

        if (!forceLoad && getVisibility() != View.VISIBLE) {
            TapForTapLog.d("Banner", "Not visible, skipping adRequest.");
            if (tryAgain) tryIn(2 * 1000);
            return;
        }

        // No new ad is loaded while either child is resized or expanded, so an open expanded ad is
        // not replaced.
        if (banner1.getState().equals("resized") || banner1.getState().equals("expanded") || banner2.getState().equals("resized") || banner2.getState().equals("expanded")) {
            TapForTapLog.d("Banner", "Banner still extended or resized, skipping adRequest.");
            if (tryAgain) tryIn(2 * 1000);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("container_width", getWidth());
        params.put("container_height", getHeight());
        AdRequest.start(BANNER_PATH, params, new AdRequest.ResponseListener() {

            @Override
            public void onSuccess(Ad ad) {
                String html = ad.getHTML();
                String imageFile = ad.getFirstFileUrl();
                // Once an ad with HTML or an image arrives, tap detection is handed to the child
                // views for the rest of this banner's life.
                if (!(html == null && imageFile == null)) {
                    gestureDetector = null;
                }

                // The new ad goes to one child and the other is cleared, so at most one holds an
                // ad at a time.
                if (show1) {
                    banner1.setAd(ad);
                    banner2.setAd(null);
                } else {
                    banner1.setAd(null);
                    banner2.setAd(ad);
                }

                try {
                    ImpressionRequest.start(ad.getImpressionIds());
                } catch (JSONException e) {
                    TapForTapLog.e(TAG, "Failed to log impression.", e);
                }

                //flip which banner gets the next ad.
                show1 = !show1;

                // Refresh rate is in seconds; 30 gives a next try in 30000 ms. The long literal
                // keeps the multiplication from overflowing int.
                if (tryAgain) tryIn(ad.getRefreshRate() * 1000L);
            }

            @Override
            public void onFailure(String msg, Throwable e) {
                // Failures schedule no retry, so auto-rollover stops after a failed response until
                // started again.
                postOnFailureToReceive(msg, e);
            }
        });
    }

    void postOnReceive() {
        // Posted to the view's queue so listeners run on the UI thread whatever thread the
        // response came on.
        post(new Runnable() {
            public void run() {
                bannerListener.bannerOnReceive(Banner.this);
            }
        });
    }

    void postOnFailureToReceive(final String message, final Throwable throwable) {
        post(new Runnable() {
            public void run() {
                bannerListener.bannerOnFail(Banner.this, message, throwable);
            }
        });
    }

    private TapForTap.InitializationListener getInitializeResponseListener() {
        return new TapForTap.InitializationListener() {
            @Override
            public void onSuccess(boolean shouldShow) {
                getBannerAd(true);
            }

            @Override
            public void onFail(String msg, Throwable e) {
                postOnFailureToReceive("Failed to initialize", e);
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float density = getResources().getDisplayMetrics().density;

        // Fits a 320x50 aspect into the given space. Example at density 2 with 640x200: widthRatio
        // 1.0, heightRatio 2.0, so height becomes ceil(640*50/320) = 100.
        double widthRatio = width / (320.0 * density);
        double heightRatio = height / (50.0 * density);
        if (widthRatio <= heightRatio) {
            height = (int) Math.ceil((50.0 / 320) * width);
        } else {
            // Height-limited case: width is 6.4 times the height, the 320/50 aspect.
            width = (int) Math.ceil(height * 6.4);
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // super.onMeasure sets the measured size from the raw specs, so it runs before the
        // aspect-fitted size is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(width, height);

        // In edit mode both children are null.
        if (!isInEditMode()) {
            banner1.setMeasuredWidth(width);
            banner2.setMeasuredWidth(width);
        }

    }

    private boolean tryIn(long millis) {
        boolean rolledOver = false;
        if (autoRollover && !stopped) {
            rolloverTask.tryIn(millis);
            TapForTapLog.d(TAG, "Scheduling another getBannerAd() in " + (millis / 1000) + " seconds.");
            rolledOver = true;
        }
        return rolledOver;
    }

    private TranslateAnimation getDefaultOutAnimation() {
        TranslateAnimation out = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, // X
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f // Y
        );
        out.setDuration(750);
        out.setFillEnabled(true);
        out.setFillAfter(true);
        return out;
    }

    private TranslateAnimation getDefaultInAnimation() {
        TranslateAnimation in = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, // X
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f // Y
        );
        in.setDuration(750);
        in.setFillEnabled(true);
        in.setFillAfter(true);
        return in;
    }

    private BannerAd createBannerAd(Context context, BannerListener listener) {
        BannerAd bannerAd = new BannerAd(context, listener, this);
        bannerAd.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return bannerAd;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the rollover that detaching paused, unless stopShowingAds or hide ended it.
        if (autoRollover && stopped) startShowingAds();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached banner requests no ads: the timer is stopped, and autoRollover is kept so
        // that attaching again resumes.
        if (!isInEditMode()) {
            stopped = true;
            rolloverTask.stopTimerTask();
        }
        // An IllegalArgumentException while detaching is caught and only flipping is stopped, so
        // detach does not crash.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Until the first ad with content, the banner takes every touch itself and single taps go
        // to the current child's onTap.
        if (gestureDetector == null) {
            return super.onInterceptTouchEvent(event);
        } else {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        } else {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            BannerAd current = (BannerAd) getCurrentView();
            current.onTap(event.getX(), event.getY());
            return true;
        }
    }
}
