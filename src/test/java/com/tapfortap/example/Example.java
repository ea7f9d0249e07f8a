/*
 * Drives the bridge classes end to end under Robolectric, against the ad server named by the
 * tapfortap.url system property. It initializes, creates a banner, then loads and shows a break
 * interstitial. Each listener callback is recorded by name in one shared set. After each step,
 * waitFor pumps the main looper until the expected name shows up. The steps must run in this
 * order, because each one depends on the callback heard before it.
 */
package com.tapfortap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tapfortap.sdk.tapfortapunity.BannerListenerUnity;
import com.tapfortap.sdk.tapfortapunity.BannerUnity;
import com.tapfortap.sdk.tapfortapunity.InterstitialListenerUnity;
import com.tapfortap.sdk.tapfortapunity.InterstitialUnity;
import com.tapfortap.sdk.tapfortapunity.TapForTapUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays the game engine's part against the stand-in ad service (see README): the engine's scripts
 * call the bridge, and Robolectric is the Android host. Run it with
 * mvn -B test -Dtest=Example -Dtapfortap.url=http://127.0.0.1:PORT/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Holds names with any failure reason appended, so waitFor matches exact strings only: a
     * bannerOnFail entry never satisfies a wait for bannerOnReceive, and the wait times out
     * instead of passing.
     */
    private final Set<String> heard = new HashSet<String>();

    private void hear(String callback) {
        System.out.println("callback: " + callback);
        heard.add(callback);
    }

    @Test
    public void run() throws Exception {
        // Set first because the rest of the run works against this activity; renderPages later
        // walks this same activity's window to find the banner's WebViews.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TapForTapUnity.setEnviorment(System.getProperty("tapfortap.url", "http://127.0.0.1:8080/"));
        TapForTapUnity.setPluginVersion("example");
        TapForTapUnity.initialize("example-key");

        new BannerUnity().create(1, 50, 320, new BannerListenerUnity() {
            public void bannerOnReceive() { hear("bannerOnReceive"); }
            public void bannerOnFail(String reason) { hear("bannerOnFail: " + reason); }
            public void bannerOnTap() { hear("bannerOnTap"); }
        });
        // The host's part: Robolectric's WebView renders nothing, so each load reports itself done.
        renderPages(UnityPlayer.currentActivity.getWindow().getDecorView());
        // The banner's callbacks arrive through the main looper, which only moves while waitFor
        // idles it, so nothing is heard before this call.
        waitFor("bannerOnReceive");

        final InterstitialUnity interstitial = new InterstitialUnity();
        interstitial.loadBreakInterstitial(new InterstitialListenerUnity() {
            public void interstitialDidReceiveAd() { hear("interstitialDidReceiveAd"); }
            public void interstitialDidFail(String reason) { hear("interstitialDidFail: " + reason); }
            public void interstitialDidShow() { hear("interstitialDidShow"); }
            public void interstitialWasTapped() { hear("interstitialWasTapped"); }
            public void interstitialWasDismissed() { hear("interstitialWasDismissed"); }
            public void interstitialAdWasRewarded() { hear("interstitialAdWasRewarded"); }
        });
        waitFor("interstitialDidReceiveAd");
        // Printed rather than asserted; only the callbacks below decide whether the run passes.
        System.out.println("isReadyToShow: " + interstitial.isReadyToShow());
        interstitial.show();
        // The host's part: the system builds the activity that the SDK started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Class.forName on the intent's component yields whichever activity class the SDK chose,
        // and setup carries it through create, start and resume so it can report
        // interstitialDidShow.
        Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        waitFor("interstitialDidShow");
    }

    /**
     * Depth-first walk: a WebView is treated as a leaf and gets a successful load, a ViewGroup is
     * descended child by child, and any other view is skipped.
     */
    private void renderPages(View view) {
        if (view instanceof WebView) {
            shadowOf((WebView) view).performSuccessfulPageLoadClientCallbacks();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                renderPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void waitFor(String callback) throws InterruptedException {
        // The 20000 ms deadline is wall-clock time; each pass moves the looper's clock 100 ms and
        // sleeps 20 ms of real time so network threads can answer, giving at most about 1000
        // passes.
        long end = System.currentTimeMillis() + 20000;
        while (!heard.contains(callback) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked again because the loop also ends on timeout; the set makes a callback heard
        // twice count once.
        if (!heard.contains(callback)) {
            throw new AssertionError("No " + callback + " within 20 s");
        }
    }
}
