package com.tapfortap.sdk.tapfortapunity;

/**
 * Unity-facing callbacks that mirror Interstitial.InterstitialListener without the Interstitial
 * argument.
 */
public interface InterstitialListenerUnity {

    /**
     * This is called when an interstitial ad has been received.
     */
    void interstitialDidReceiveAd();

    /**
     * This is called when an interstitial ad has failed. The reason should provide some
     * explanation of the failure.
     */
    void interstitialDidFail(String reason);

    /**
     * This is called when an interstitial ad has been shown to the user.
     */
    void interstitialDidShow();

    /**
     * This is called when an interstitial is tapped by the user.
     */
    void interstitialWasTapped();

    /**
     * This is called when the interstitial ad has been dismissed.
     */
    void interstitialWasDismissed();

    /**
     * This is called when the user has earned the reward for an ad.
     */
    void interstitialAdWasRewarded();
}
