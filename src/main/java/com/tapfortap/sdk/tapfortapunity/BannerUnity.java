/*
 * Places a Banner on top of a Unity activity. create posts work to the UI thread that makes sure a
 * shared full-screen RelativeLayout is attached to the current activity, converts the requested
 * size from dp to pixels, chooses alignment rules from a position code, wraps the Unity listener
 * in a Banner.BannerListener and adds the new banner to the layout. The other methods forward to
 * that banner, so they can be used only after the posted work in create has run and set _Banner.
 */
package com.tapfortap.sdk.tapfortapunity;

import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.tapfortap.sdk.Banner;
import com.unity3d.player.UnityPlayer;

public class BannerUnity {
    /**
     * This layout is static, so every BannerUnity shares one full-screen overlay. It is added to
     * the current activity the first time a banner is created there, and made anew when that
     * activity has been replaced.
     */
    private static RelativeLayout layout;

    /**
     * Set on the UI thread inside create; each create call replaces this reference with the newly
     * made banner.
     */
    private Banner _Banner;

    /**
     * Position codes accepted by create; any other value falls back to the top-centre placement.
     */
    private int TOP_CENTER = 0;
    private int BOTTOM_CENTER = 1;
    private int TOP_LEFT = 2;
    private int TOP_RIGHT = 3;
    private int BOTTOM_LEFT = 4;
    private int BOTTOM_RIGHT = 5;

    public void create(final int position, final int desiredHeight, final int desiredWidth, final BannerListenerUnity listener) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A layout whose context is an older activity would not show in the current one,
                // so a new overlay is made and added whenever the activity differs.
                if (layout == null || layout.getContext() != UnityPlayer.currentActivity) {
                    layout = new RelativeLayout(UnityPlayer.currentActivity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    UnityPlayer.currentActivity.addContentView(layout, layoutParams);
                }

                DisplayMetrics displayMetrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
                // The cast truncates, so at density 1.5 a width of 33 dp gives 49.5 and becomes 49
                // pixels; 320 by 50 dp at density 2.0 gives 640 by 100 pixels.
                int desiredWidthInPixels = (int) (desiredWidth * displayMetrics.density);
                int desiredHeightInPixels = (int) (desiredHeight * displayMetrics.density);

                RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(desiredWidthInPixels, desiredHeightInPixels);
                if (position == TOP_CENTER) {
                    bannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else if (position == BOTTOM_CENTER) {
                    bannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else if (position == TOP_LEFT) {
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else if (position == TOP_RIGHT) {
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else if (position == BOTTOM_LEFT) {
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else if (position == BOTTOM_RIGHT) {
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    bannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                // Adapts SDK events to the Unity listener, dropping the Banner argument and, on
                // failure, the Throwable so only the reason is passed on.
                Banner.BannerListener bannerListener = new Banner.BannerListener() {

                    @Override
                    public void bannerOnReceive(Banner banner) {
                        listener.bannerOnReceive();
                    }

                    @Override
                    public void bannerOnFail(Banner banner, String reason, Throwable error) {
                        listener.bannerOnFail(reason);
                    }

                    @Override
                    public void bannerOnTap(Banner banner) {
                        listener.bannerOnTap();
                    }
                };

                // The banner is built for the current Unity activity and added to the shared
                // overlay with the chosen size and alignment.
                _Banner = Banner.create(UnityPlayer.currentActivity, bannerListener);
                _Banner.setLayoutParams(bannerLayoutParams);
                layout.addView(_Banner);
            }
        });
    }

    /**
     * This and the methods below call the banner directly on the caller's thread; none of them is
     * posted to the UI thread.
     */
    public void startShowingAds() {
        _Banner.startShowingAds();
    }

    public void stopShowingAds() {
        _Banner.stopShowingAds();
    }

    public void show() {
        _Banner.show();
    }

    public void hide() {
        _Banner.hide();
    }

    public void showNewAd() {
        _Banner.showNewAd();
    }

}
