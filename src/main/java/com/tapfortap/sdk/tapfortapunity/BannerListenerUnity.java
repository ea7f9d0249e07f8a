package com.tapfortap.sdk.tapfortapunity;

/**
 * Unity-facing callbacks that mirror Banner.BannerListener without the Banner argument.
 */
public interface BannerListenerUnity {
    /**
     * Called when a banner ad has been received.
     */
    void bannerOnReceive();

    /**
     * Called when a banner attempt has failed. The reason should provide some explanation of
     * the failure.
     */
    void bannerOnFail(String reason);

    /**
     * Called when the banner is tapped by the user.
     */
    void bannerOnTap();
}
