/*
 * Adapts FullScreenAd to the AdProvider interface. The first load creates one FullScreenAd for the
 * interstitial path, whose callbacks map one to one onto AdProvider's notifications; later loads
 * reuse it, passing the current params and loading again. show and showAndLoadNext delegate to
 * that object, so load must have run before them.
 */
package com.tapfortap.sdk;

import android.content.Context;

/**
 * The SDK's own interstitial provider: loads TapForTap's full-screen ads.
 */
class TapForTapAdProvider extends AdProvider {
    private static final String INTERSTITIAL_PATH = "ad/interstitial";
    private FullScreenAd fullScreenAd;

    @Override
    public String getPluginName() {
        return "tapfortap";
    }

    @Override
    public boolean load(Context context) {
        // Created once per provider; later loads reuse the same object and listener.
        if (fullScreenAd == null) {
            fullScreenAd = FullScreenAd.create(context, INTERSTITIAL_PATH,
                    FullScreenAd.FullScreenAdType.INTERSTITIAL.getType(), new FullScreenAd.ResponseListener() {
                @Override
                public void fullScreenOnReceive() {
                    didReceiveAd();
                }

                @Override
                public void fullScreenOnFail(String message, Throwable throwable) {
                    didFailToReceiveAd(message, throwable);
                }

                @Override
                public void fullScreenOnShow() {
                    didShow();
                }

                @Override
                public void fullScreenOnTap() {
                    wasTapped();
                }

                @Override
                public void fullScreenOnDismiss() {
                    wasDismissed();
                }
            });
        }
        // The params are applied again on every load, so changes since the previous load are sent.
        fullScreenAd.setParams(params);
        fullScreenAd.load();
        // Always true; whether an ad arrives is reported later through fullScreenOnReceive or
        // fullScreenOnFail.
        return true;
    }

    @Override
    public void show() {
        fullScreenAd.show();
    }

    @Override
    public void showAndLoadNext() {
        fullScreenAd.showAndLoadNext();
    }

    @Override
    public boolean isReadyToShow() {
        // Handles a provider that was never loaded, which show and showAndLoadNext do not check.
        return fullScreenAd != null && fullScreenAd.isReadyToShow();
    }
}
