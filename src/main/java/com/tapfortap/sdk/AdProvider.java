package com.tapfortap.sdk;

import android.content.Context;

import java.util.HashMap;

/**
 * An ad provider interface to hook up alternate ad networks to TapForTap.
 */
public abstract class AdProvider extends Plugin {
    /** the TapForTap interstitial ad manager */
    protected Interstitial.InterstitialAdManager interstitialAdManager;
    /** the parameters for this provider */
    protected HashMap<String, Object> params;


    /**
     * Sets the TapForTap ad manager so that you can notify TapForTap.
     */
    public void setInterstitialAdManager(Interstitial.InterstitialAdManager adManager) {
        // Stored without a null check; every did/was callback below dereferences it, so it must be
        // set before the provider reports any event.
        this.interstitialAdManager = adManager;
    }

    /**
     * Sets the params for this provider.
     */
    public void setParams(HashMap<String, Object> p) {
        // The map is kept by reference, not copied, so later changes by the caller are visible to
        // the provider.
        this.params = p;
    }

    /**
     * Loads an ad from the alternate ad network.
     */
    public abstract boolean load(Context context);

    /**
     * Shows the loaded ad (full screen).
     */
    public abstract void show();

    /**
     * Shows the loaded ad (full screen) and loads the next one.
     */
    public abstract void showAndLoadNext();

    /**
     * When your ad is loaded, respond to this method to notify if your ad is ready to show.
     *
     * @return true if your ad is ready to show.
     */
    public abstract boolean isReadyToShow();

    /**
     * Each callback forwards straight to the interstitial manager and throws if
     * setInterstitialAdManager was never called.
     */
    public void didReceiveAd() {
        interstitialAdManager.providerDidReceiveAd();
    }

    public void didFailToReceiveAd(String message, Throwable throwable) {
        interstitialAdManager.providerDidFailToReceiveAdWithReason(message, throwable);
    }

    public void didShow() {
        interstitialAdManager.providerAdDidShow();
    }

    public void wasTapped() {
        interstitialAdManager.providerAdWasTapped();
    }

    public void wasDismissed() {
        interstitialAdManager.providerAdWasDismissed();
    }

    public void wasRewarded() {
        interstitialAdManager.providerAdWasRewarded();
    }
}
