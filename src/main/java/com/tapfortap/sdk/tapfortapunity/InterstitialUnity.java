/*
 * Adapts the SDK's Interstitial for Unity. Each of the three load methods wraps a Unity listener
 * in an Interstitial.InterstitialListener that forwards every event without its Interstitial
 * argument and drops the Throwable on failure, then starts one kind of interstitial for the
 * current Unity activity and keeps it in _Interstitial. show, load and isReadyToShow forward to
 * the most recently stored interstitial, so a load method must be called first. The rescue and
 * achievement variants first parse the icon address into a URL and, if that fails, report failure
 * through the listener and start nothing.
 */
package com.tapfortap.sdk.tapfortapunity;

import android.util.Log;

import com.tapfortap.sdk.Interstitial;
import com.unity3d.player.UnityPlayer;

import java.net.URL;

public class InterstitialUnity {
    /**
     * Replaced by each successful load call; a failed icon URL parse returns early and leaves the
     * previous value in place.
     */
    private Interstitial _Interstitial;

    public InterstitialUnity() {
        // TAG is declared at the bottom but is a static final initialised when the class loads, so
        // it is already set when any constructor or method runs.
        Log.d(TAG, "InterstitialUnity constructor called.");
    }

    public void loadBreakInterstitial(final InterstitialListenerUnity listener) {
        Log.d(TAG, "loadBreakInterstitial called.");
        // Forwards each SDK event to the Unity listener, keeping only the reason string from a
        // failure.
        Interstitial.InterstitialListener interstitialListener = new Interstitial.InterstitialListener() {
            @Override
            public void interstitialDidReceiveAd(Interstitial interstitial) {
                listener.interstitialDidReceiveAd();
            }

            @Override
            public void interstitialDidFail(Interstitial interstitial, String reason, Throwable error) {
                listener.interstitialDidFail(reason);
            }

            @Override
            public void interstitialDidShow(Interstitial interstitial) {
                listener.interstitialDidShow();
            }

            @Override
            public void interstitialWasTapped(Interstitial interstitial) {
                listener.interstitialWasTapped();
            }

            @Override
            public void interstitialWasDismissed(Interstitial interstitial) {
                listener.interstitialWasDismissed();
            }

            @Override
            public void interstitialAdWasRewarded(Interstitial interstitial) {
                listener.interstitialAdWasRewarded();
            }
        };

        // The interstitial is created for the current Unity activity and stored so that show, load
        // and isReadyToShow can reach it.
        this._Interstitial = Interstitial.loadBreakInterstitial(UnityPlayer.currentActivity, interstitialListener);
    }

    public void loadRescueInterstitial(final InterstitialListenerUnity listener, String rescueTitle, String rescueBranding, String rescueEnticement, String rescueRewardDescription, String rescueRewardIconUrl, String rescueOptInText) {
        Log.d(TAG, "loadRescueInterstitial called.");
        URL rescueRewardIconURL;
        // The catch covers any exception, so a null string or one without a protocol, such as
        // icon.png, ends in the failure branch.
        try {
            rescueRewardIconURL = new URL(rescueRewardIconUrl);
        } catch (Exception e) {
            // Failure is reported at once on the caller's thread, before any SDK listener exists,
            // and no interstitial is loaded.
            listener.interstitialDidFail("Malformed rescueRewardIconUrl!");
            return;
        }

        Interstitial.InterstitialListener interstitialListener = new Interstitial.InterstitialListener() {
            @Override
            public void interstitialDidReceiveAd(Interstitial interstitial) {
                listener.interstitialDidReceiveAd();
            }

            @Override
            public void interstitialDidFail(Interstitial interstitial, String reason, Throwable error) {
                listener.interstitialDidFail(reason);
            }

            @Override
            public void interstitialDidShow(Interstitial interstitial) {
                listener.interstitialDidShow();
            }

            @Override
            public void interstitialWasTapped(Interstitial interstitial) {
                listener.interstitialWasTapped();
            }

            @Override
            public void interstitialWasDismissed(Interstitial interstitial) {
                listener.interstitialWasDismissed();
            }

            @Override
            public void interstitialAdWasRewarded(Interstitial interstitial) {
                listener.interstitialAdWasRewarded();
            }
        };

        // The parsed URL replaces the raw string; the other rescue texts pass through unchanged in
        // the order they were received.
        this._Interstitial = Interstitial.loadRescueInterstitial(UnityPlayer.currentActivity, rescueTitle, rescueBranding, rescueEnticement, rescueRewardDescription, rescueRewardIconURL, rescueOptInText, interstitialListener);
    }

    public void loadAchievementInterstitial(final InterstitialListenerUnity listener, String achievementDescription, String achievementRewardDescription, String achievementRewardIconUrl) {
        Log.d(TAG, "loadAchievementInterstitial called.");
        URL achievementRewardIconURL;
        try {
            // Same parsing rule as the rescue icon: any exception, including a null string, is
            // reported as a failure.
            achievementRewardIconURL = new URL(achievementRewardIconUrl);
        } catch (Exception e){
            // The method returns here, so the listener hears only this failure and _Interstitial
            // keeps its previous value.
            listener.interstitialDidFail("Malformed achievementRewardIconUrl!");
            return;
        }

        Interstitial.InterstitialListener interstitialListener = new Interstitial.InterstitialListener() {
            @Override
            public void interstitialDidReceiveAd(Interstitial interstitial) {
                listener.interstitialDidReceiveAd();
            }

            @Override
            public void interstitialDidFail(Interstitial interstitial, String reason, Throwable error) {
                listener.interstitialDidFail(reason);
            }

            @Override
            public void interstitialDidShow(Interstitial interstitial) {
                listener.interstitialDidShow();
            }

            @Override
            public void interstitialWasTapped(Interstitial interstitial) {
                listener.interstitialWasTapped();
            }

            @Override
            public void interstitialWasDismissed(Interstitial interstitial) {
                listener.interstitialWasDismissed();
            }

            @Override
            public void interstitialAdWasRewarded(Interstitial interstitial) {
                listener.interstitialAdWasRewarded();
            }
        };

        // The achievement texts pass through unchanged together with the parsed icon URL.
        this._Interstitial = Interstitial.loadAchievementInterstitial(UnityPlayer.currentActivity, achievementDescription, achievementRewardDescription, achievementRewardIconURL, interstitialListener);
    }

    /**
     * These three methods act on whichever interstitial the latest successful load call stored.
     */
    public void show() {
        _Interstitial.show();
    }

    public void load() {
        _Interstitial.load();
    }

    public boolean isReadyToShow() {
        return _Interstitial.isReadyToShow();
    }

    /**
     * The full class name serves as the log tag.
     */
    private static final String TAG = InterstitialUnity.class.getName();

}
