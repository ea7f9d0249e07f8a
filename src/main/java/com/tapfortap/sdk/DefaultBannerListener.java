package com.tapfortap.sdk;

/**
 * The banner listener used when the app gives none: it only logs each event.
 */
class DefaultBannerListener implements Banner.BannerListener {
    private static final String TAG = DefaultBannerListener.class.getName();
    /**
     * The listener has no fields, so one instance serves every banner.
     */
    static final Banner.BannerListener DEFAULT_LISTENER = new DefaultBannerListener();

    @Override
    public void bannerOnReceive(Banner banner) {
        TapForTapLog.d(TAG, "Banner received an ad.");
    }

    @Override
    public void bannerOnFail(Banner banner, String message, Throwable e) {
        // Only the message is logged. The throwable is dropped.
        TapForTapLog.w(TAG, "Banner failed to receive an ad: " + message);
    }

    @Override
    public void bannerOnTap(Banner banner) {
        TapForTapLog.d(TAG, "Banner was tapped.");
    }
}
