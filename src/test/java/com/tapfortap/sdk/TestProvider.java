package com.tapfortap.sdk;

import android.content.Context;

/**
 * An ad provider as an app writes one: it fills or not as the test says, and reports its events.
 */
public class TestProvider extends AdProvider {
    static boolean fills = true;
    static int loads = 0;
    boolean shown = false;

    @Override
    public String getPluginName() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean load(Context context) {
        loads++;
        if (fills) {
            didReceiveAd();
        }
        return fills;
    }

    @Override
    public void show() {
        shown = true;
        didShow();
        wasTapped();
        wasRewarded();
        wasDismissed();
    }

    @Override
    public void showAndLoadNext() {
        show();
    }

    @Override
    public boolean isReadyToShow() {
        return fills;
    }
}
