/*
 * Tests interstitial loading and showing under Robolectric against a local TestServer. setUp's
 * initialize answer puts the app's AppProvider ahead of the built-in network for break ads only.
 * setUp passes that provider to initialize, waits for initialization and clears the recorded
 * requests. Robolectric starts no activities, so after each show, startedActivity builds the one
 * the SDK asked for. Listener events land in order in heard, and several tests compare that whole
 * list.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    static final String HTML_AD = "{\"status\":\"ok\",\"html\":\"<p>ad</p>\","
            + "\"ads\":[{\"impression_id\":\"i-1\",\"url\":\"http://example.test/click\"}]}";
    private TestServer server;
    private final List<String> heard = new ArrayList<String>();
    private final Interstitial.InterstitialListener listener = recorder(heard);

    /**
     * Each listener writes to the list it was given, so two interstitials' events can be told
     * apart.
     */
    private static Interstitial.InterstitialListener recorder(final List<String> heard) {
        return new Interstitial.InterstitialListener() {
            public void interstitialDidReceiveAd(Interstitial interstitial) { heard.add("receive"); }
            public void interstitialDidFail(Interstitial interstitial, String message, Throwable throwable) { heard.add("fail " + message); }
            public void interstitialDidShow(Interstitial interstitial) { heard.add("show"); }
            public void interstitialWasTapped(Interstitial interstitial) { heard.add("tap"); }
            public void interstitialWasDismissed(Interstitial interstitial) { heard.add("dismiss"); }
            public void interstitialAdWasRewarded(Interstitial interstitial) { heard.add("reward"); }
        };
    }

    /** A provider an app adds, named in the preferred list. */
    public static class AppProvider extends TestProvider {
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.answers.put("initialize", "{\"status\":\"ok\",\"preferred_sdks\":{\"break\":[\"AppProvider\",\"tapfortap\"],"
                + "\"rescue\":[\"tapfortap\"],\"achievement\":[\"tapfortap\"]}}");
        server.answers.put("ad/interstitial", HTML_AD);
        TapForTap.setEnvironment(server.url());
        TapForTap.enableTapForTap();
        TapForTap.isInitialized = false;
        // Cleared so break loads in the other tests go on to the server's ad; only the provider
        // test turns filling on.
        TestProvider.fills = false;
        TapForTap.initialize(RuntimeEnvironment.getApplication(), "key", AppProvider.class);
        TapForTapTest.idleUntil(() -> TapForTap.isInitialized);
        server.requests.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitToHear(String event) throws Exception {
        TapForTapTest.idleUntil(() -> heard.contains(event));
        // If the wait ends without the event, this failure lists everything that was heard.
        assertTrue(heard + " lacks " + event, heard.contains(event));
    }

    private JSONObject next(String path) throws Exception {
        return new JSONObject(server.next(path).body);
    }

    /** The system's part: builds the activity that the SDK started. */
    private ActivityController<? extends Activity> startedActivity() throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each call takes the next
        // start, and a later browser start follows the ad activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void eachKindAsksWithItsContextAndTexts() throws Exception {
        Interstitial interstitial = Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        JSONObject request = next("ad/interstitial");
        assertEquals("break", request.getString("adContext"));
        // The request carries a container width of 320 even for the application context used here.
        assertEquals(320, request.getInt("container_width"));
        waitToHear("receive");
        assertTrue(interstitial.isReadyToShow());

        heard.clear();
        Interstitial.loadRescueInterstitial(RuntimeEnvironment.getApplication(), "title", "brand", "entice",
                "reward", new URL("http://example.test/icon.png"), "opt in", listener);
        request = next("ad/interstitial");
        assertEquals("rescue", request.getString("adContext"));
        // Rescue and achievement loads add their own texts and icon URLs to the same request under
        // their own keys.
        assertEquals("http://example.test/icon.png", request.getString("rescueRewardIconUrl"));
        assertEquals("opt in", request.getString("rescueOptInText"));
        waitToHear("receive");

        heard.clear();
        Interstitial.loadAchievementInterstitial(RuntimeEnvironment.getApplication(), "done", "coins",
                new URL("http://example.test/coin.png"), listener);
        request = next("ad/interstitial");
        assertEquals("achievement", request.getString("adContext"));
        assertEquals("coins", request.getString("achievementRewardDescription"));
        waitToHear("receive");
    }

    @Test
    public void anHtmlAdShowsIsTappedOnceLoggedAndDismissed() throws Exception {
        Interstitial interstitial = Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        // show is called before the ad arrives; the ad activity is only looked for after receive
        // is heard.
        interstitial.show();
        waitToHear("receive");
        ActivityController<? extends Activity> controller = startedActivity();
        assertTrue(controller.get() instanceof FreeformFullScreenAdActivity);
        waitToHear("show");
        assertEquals("[\"i-1\"]", next("impression").getJSONArray("impression_ids").toString());
        // recreate rebuilds the activity as on rotation; 300 ms without a request shows the
        // impression is not logged a second time.
        controller.recreate();
        assertNull(server.requests.poll(300, TimeUnit.MILLISECONDS));

        // The content view's first child is a container whose first child is the ad's WebView.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.test/click");
        // The tap is reported with the impression id, then the click URL is started as an
        // activity.
        assertEquals("i-1", next("tap").getString("impression_id"));
        waitToHear("tap");
        assertEquals("http://example.test/click", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        controller.get().onBackPressed();
        waitToHear("dismiss");
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void twoInterstitialsLoadedAtOnceShowTheirOwnAdToTheirOwnListener() throws Exception {
        List<String> rescueHeard = new ArrayList<String>();
        Interstitial breakAd = Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        Interstitial rescue = Interstitial.loadRescueInterstitial(RuntimeEnvironment.getApplication(), "title", "brand",
                "entice", "reward", new URL("http://example.test/icon.png"), "opt in", recorder(rescueHeard));
        TapForTapTest.idleUntil(() -> heard.contains("receive") && rescueHeard.contains("receive"));
        breakAd.show();
        startedActivity().get().onBackPressed();
        waitToHear("dismiss");
        assertTrue(rescue.isReadyToShow());
        rescue.show();
        startedActivity();
        TapForTapTest.idleUntil(() -> rescueHeard.contains("show"));
        // Each show reached only its own listener: the break ad was dismissed, the rescue ad only
        // shown.
        assertEquals("[receive, show, dismiss]", heard.toString());
        assertEquals("[receive, show]", rescueHeard.toString());
    }

    @Test
    public void anImageAdShowsTemplatedAndShowAndLoadNextLoadsAgain() throws Exception {
        server.answers.put("ad/interstitial", "{\"status\":\"ok\",\"ads\":[{\"impression_id\":\"i-2\","
                + "\"url\":\"market://details?id=game\",\"image_url\":\"" + server.url() + "img.png\"}]}");
        Interstitial interstitial = Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        waitToHear("receive");
        // showAndLoadNext also asks for the next interstitial, which is the request taken after
        // show.
        interstitial.showAndLoadNext();
        ActivityController<? extends Activity> controller = startedActivity();
        assertTrue(controller.get() instanceof TemplatedFullScreenAdActivity);
        waitToHear("show");
        next("ad/interstitial");

        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Only an up event is sent, which is enough because the templated view reports taps on
        // ACTION_UP; its x of 30 reaches the report.
        root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
        JSONObject tap = next("tap");
        assertEquals("i-2", tap.getString("impression_id"));
        assertEquals(30, tap.getInt("x"));
        assertEquals("market://details?id=game", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageThatFailsToLoadEndsInDidFail() throws Exception {
        Interstitial interstitial = Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        waitToHear("receive");
        interstitial.show();
        ActivityController<? extends Activity> controller = startedActivity();
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // A host-lookup error (-2, WebViewClient.ERROR_HOST_LOOKUP) on the page ends in the same
        // failure message as a load with no fill.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "http://example.test/");
        waitToHear("fail No ad network returned an ad");
    }

    @Test
    public void beforeInitializationOrWithoutFillTheLoadFails() throws Exception {
        TapForTap.isInitialized = false;
        Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        // Read without any wait, so before initialization the failure reaches the listener during
        // the load call itself.
        assertEquals("fail Tap For Tap has not finished initializing", heard.get(0));

        TapForTap.isInitialized = true;
        server.answers.put("ad/interstitial", "{\"status\":\"fail\"}");
        Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        waitToHear("fail No ad network returned an ad");
    }

    @Test
    public void anAppsProviderIsUsedByNameAndItsEventsReachTheListener() throws Exception {
        TestProvider.fills = true;
        TestProvider.loads = 0;
        Interstitial interstitial = Interstitial.loadBreakInterstitial(RuntimeEnvironment.getApplication(), listener);
        // With fills on, the app provider fills during the call: one load right away, and show
        // plays receive through dismiss with no request to the server.
        assertEquals(1, TestProvider.loads);
        assertTrue(interstitial.isReadyToShow());
        interstitial.show();
        assertEquals("[receive, show, tap, reward, dismiss]", heard.toString());
        assertNull(server.requests.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aFullScreenAdNeedsTheActivitiesInTheManifest() {
        // Removing the templated activity from the package manager is enough for create to throw
        // with the message checked below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), TemplatedFullScreenAdActivity.class));
        try {
            FullScreenAd.create(RuntimeEnvironment.getApplication(), "ad/interstitial", "interstitial", null);
            assertFalse("created without the activities", true);
        } catch (RuntimeException expected) {
            assertEquals("missing com.tapfortap.FullScreenAdActivity", expected.getMessage());
        }
    }
}
