/*
 * Tests the banner view under Robolectric against a local TestServer whose answers map request
 * paths to bodies. setUp points the SDK at the server, resets the static initialized flag and
 * initializes, then clears the recorded requests so each test sees only its own traffic. tearDown
 * hides each banner shown before stopping the server. Time passes only through idle, which moves
 * the main looper's clock. next pulls requests by path, assertNoRequest proves silence, and
 * listener events collect in order in heard.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * The refresh_rate of 20 is what the first test times: nothing by 19 s of looper time, a new
     * request by 20 s.
     */
    static final String HTML_AD = "{\"status\":\"ok\",\"refresh_rate\":20,\"html\":\"<b>ad</b>\","
            + "\"ads\":[{\"impression_id\":\"imp-1\",\"url\":\"market://details?id=game\"}]}";
    private TestServer server;
    private Activity activity;
    /**
     * Listener events in arrival order; a failure carries its message so waitToHear can match the
     * exact text.
     */
    private final List<String> heard = new ArrayList<String>();
    private final List<Banner> banners = new ArrayList<Banner>();
    private final Banner.BannerListener listener = new Banner.BannerListener() {
        public void bannerOnReceive(Banner banner) { heard.add("receive"); }
        public void bannerOnFail(Banner banner, String message, Throwable e) { heard.add("fail " + message); }
        public void bannerOnTap(Banner banner) { heard.add("tap"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.answers.put("initialize", TapForTapTest.INITIALIZED);
        server.answers.put("ad/banner", HTML_AD);
        TapForTap.setEnvironment(server.url());
        TapForTap.enableTapForTap();
        TapForTap.PLUGIN = "android";
        // The flag is static and outlives a test, so it is cleared before initialize runs again.
        TapForTap.isInitialized = false;
        initialize();
        // Drops the initialize request so next and assertNoRequest only see what the test itself
        // causes.
        server.requests.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Initializes and waits until the initialization listeners have heard. */
    private void initialize() throws Exception {
        // A one-element array lets the anonymous listener set a flag the lambda reads; success and
        // failure both end the wait, so a failed initialization does not stall setUp.
        final boolean[] done = new boolean[1];
        TapForTap.addInitializationListener(new TapForTap.InitializationListener() {
            public void onSuccess(boolean shouldShow) { done[0] = true; }
            public void onFail(String message, Throwable throwable) { done[0] = true; }
        });
        TapForTap.initialize(RuntimeEnvironment.getApplication(), "key");
        TapForTapTest.idleUntil(() -> done[0]);
    }

    @After
    public void tearDown() {
        // Banners stay registered for initialization; hidden, they ask for nothing later.
        for (Banner banner : banners) {
            banner.hide();
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private Banner show(Banner banner) {
        banners.add(banner);
        // The exact 320 by 50 layout is the container size the first test expects in the ad
        // request body.
        activity.setContentView(banner, new ViewGroup.LayoutParams(320, 50));
        // Robolectric loads no pages, so the successful-load callbacks are fired by hand on every
        // child, each of which must be a BannerAd.
        for (int i = 0; i < banner.getChildCount(); i++) {
            shadowOf((BannerAd) banner.getChildAt(i)).performSuccessfulPageLoadClientCallbacks();
        }
        return banner;
    }

    private void idle(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Moves the looper 1 ms per poll and discards requests with other paths until one matches; a
     * discarded request is gone for later calls, and null comes back only when server.next gives
     * null.
     */
    private TestServer.Request next(String path) throws Exception {
        TestServer.Request request;
        do {
            idle(1);
            request = server.next();
        } while (request != null && !request.path.equals(path));
        return request;
    }

    private void assertNoRequest() throws Exception {
        // Waits 300 ms of real time, not looper time; the failure message shows the unexpected
        // path and body.
        TestServer.Request request = server.requests.poll(300, TimeUnit.MILLISECONDS);
        assertNull(request == null ? null : request.path + " " + request.body, request);
    }

    private void waitToHear(String event) throws Exception {
        TapForTapTest.idleUntil(() -> heard.contains(event));
    }

    @Test
    public void aBannerAsksForItsSizeShowsTheAdAndLogsTheImpression() throws Exception {
        Banner banner = show(Banner.create(activity, listener));
        JSONObject request = new JSONObject(next("ad/banner").body);
        assertEquals(320, request.getInt("container_width"));
        assertEquals(50, request.getInt("container_height"));
        waitToHear("receive");
        assertEquals("[\"imp-1\"]", new JSONObject(next("impression").body).getJSONArray("impression_ids").toString());
        boolean shown = false;
        // The ad may sit in either child, so the flags are ORed over all of them.
        for (int i = 0; i < banner.getChildCount(); i++) {
            shown |= shadowOf((BannerAd) banner.getChildAt(i)).getLastLoadDataWithBaseURL() != null;
        }
        assertTrue(shown);

        // 19000 ms plus 1000 ms brings the clock exactly to the 20 s refresh rate, proving the
        // refresh neither comes early nor late; each received ad is followed by its impression.
        idle(19000);
        assertNoRequest();
        idle(1000);
        assertNotNull(next("ad/banner"));
        next("impression");
    }

    @Test
    public void anImageBannerIsCachedAndATapIsReportedAndOpensTheStore() throws Exception {
        server.answers.put("ad/banner", "{\"status\":\"ok\",\"ads\":[{\"impression_id\":\"imp-2\","
                + "\"url\":\"market://details?id=game\",\"image_url\":\"" + server.url() + "img.png\"}]}");
        server.answers.put("img.png", "PNG");
        Banner banner = show(Banner.create(activity, listener));
        waitToHear("receive");
        assertEquals("img.png", next("img.png").path);
        BannerAd shown = (BannerAd) banner.getCurrentView();
        String html = shadowOf(shown).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("max-width:320px") && html.contains("src=\"file://"));

        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 20, 0));
        JSONObject tap = new JSONObject(next("tap").body);
        assertEquals("imp-2", tap.getString("impression_id"));
        assertEquals(10, tap.getInt("x"));
        waitToHear("tap");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=game", opened.getDataString());
    }

    @Test
    public void eachSkipWaitsItsOwnDelayAndStoppingStopsTheRollover() throws Exception {
        // Begun uninitialized, the banner's attempt is skipped; with nothing by 14 s and a request
        // by 15.1 s (14000 + 1100), the skip waits about 15 s.
        TapForTap.isInitialized = false;
        Banner banner = show(Banner.create(activity, listener));
        idle(14000);
        TapForTap.isInitialized = true;
        assertNoRequest();
        idle(1100);
        assertNotNull(next("ad/banner"));
        waitToHear("receive");
        next("impression");

        banner.stopShowingAds();
        // After stopShowingAds, 60 s of looper time brings no refresh.
        idle(60000);
        assertNoRequest();
        banner.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        // Restarted while INVISIBLE and then shown: nothing by 1.501 s, a request by 2.101 s (1 +
        // 1500 + 600).
        banner.setVisibility(View.INVISIBLE);
        banner.startShowingAds();
        idle(1);
        banner.setVisibility(View.VISIBLE);
        // The clock also moves with each frame, so each wait is checked with a margin.
        idle(1500);
        assertNoRequest();
        idle(600);
        assertNotNull(next("ad/banner"));
        next("impression");
    }

    @Test
    public void aFailedRequestReachesTheListenerAndANullListenerFallsBack() throws Exception {
        server.answers.put("ad/banner", "{\"status\":\"fail\"}");
        Banner banner = show(Banner.create(activity, listener));
        // The exact failure text is part of the match, so a changed message breaks this wait.
        waitToHear("fail Failed to request ad.");
        banner.setListener(null);
        // The banner keeps both child views after a failed request, and setting a null listener
        // afterwards must not throw.
        assertTrue(banner.getChildCount() == 2);
    }

    @Test
    public void mraidCommandsChangeTheStateAndHoldOffNewAds() throws Exception {
        Banner banner = show(Banner.create(activity, listener));
        waitToHear("receive");
        next("impression");
        BannerAd ad = (BannerAd) banner.getChildAt(0);
        WebViewClient client = shadowOf(ad).getWebViewClient();
        // The renderer's part: mraid.js tells the SDK it has loaded.
        Object signaller = shadowOf(ad).getJavascriptInterface("signaller");
        // Calling scriptLoaded on the registered interface and letting the looper run one step
        // moves the ad to the default state.
        signaller.getClass().getMethod("scriptLoaded").invoke(signaller);
        idle(1);
        assertEquals("default", ad.getState());

        assertTrue(client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/expand"));
        assertEquals("expanded", ad.getState());
        // While expanded, showNewAd asks for nothing.
        banner.showNewAd();
        assertNoRequest();
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/close");
        assertEquals("default", ad.getState());
        // Closing returns to default and keeps the same ad view in place.
        assertEquals(ad, banner.getChildAt(0));

        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/resize/100/60");
        assertEquals("resized", ad.getState());
        // resize/100/60 applies the width 100 to the ad's layout params.
        assertEquals(100, ad.getLayoutParams().width);
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/close");
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/expand/WithURL/http://example.test/page");
        assertEquals("expanded", ad.getState());
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/close");
        assertEquals("default", ad.getState());
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/open/http://example.test/go");
        assertEquals("http://example.test/go",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // An ordinary http link is not overridden, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(ad, "http://example.test/"));

        ByteArrayOutputStream script = new ByteArrayOutputStream();
        // A request for mraid.js is answered locally with a script that calls
        // signaller.scriptLoaded, the same call made by reflection above.
        Utils.copyStream(client.shouldInterceptRequest(ad, "http://cdn.test/mraid.js").getData(), script);
        assertTrue(script.toString("UTF-8").contains("signaller.scriptLoaded()"));
    }

    @Test
    public void aBannerMadeBeforeInitializationAsksWhenItEndsAndAForcedLoadIgnoresVisibility() throws Exception {
        TapForTap.isInitialized = false;
        Banner banner = show(Banner.create(activity, listener));
        idle(1);
        long start = SystemClock.uptimeMillis();
        initialize();
        assertNotNull(next("ad/banner"));
        // Measured on looper time, which includes the idling inside initialize; the request must
        // come within 15000 ms of initialization starting.
        assertTrue(SystemClock.uptimeMillis() - start < 15000);
        waitToHear("receive");
        next("impression");

        banner.stopShowingAds();
        banner.setVisibility(View.INVISIBLE);
        // Stopped and invisible, showNewAd asks for nothing; after enableForceLoad the same call
        // requests an ad anyway.
        banner.showNewAd();
        assertNoRequest();
        banner.enableForceLoad();
        banner.showNewAd();
        assertNotNull(next("ad/banner"));
        next("impression");
        banner.disableForceLoad();
    }

    @Test
    public void animationFollowsItsNameAndAHeightLimitedBannerKeepsTheAspect() {
        Banner banner = Banner.create(activity, listener);
        banners.add(banner);
        // Animation is on for a new banner.
        assertNotNull(banner.getInAnimation());
        banner.disableAnimation();
        assertNull(banner.getInAnimation());
        banner.enableAnimation();
        assertNotNull(banner.getOutAnimation());

        // Exactly 1000 wide but 50 high: the ad scales to 320 wide, keeping the 320 by 50 aspect,
        // and the banner measures only 320.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        assertEquals(320, ((BannerAd) banner.getChildAt(0)).getScaledWidth());
        assertEquals(320, banner.getMeasuredWidth());
    }

    @Test
    public void aDetachedBannerAsksForNothingUntilAttachedAgain() throws Exception {
        Banner banner = show(Banner.create(activity, listener));
        waitToHear("receive");
        next("impression");
        // Replacing the content view detaches the banner, and 60 s then passes with no refresh;
        // attaching it again brings a request at once.
        activity.setContentView(new View(activity));
        idle(60000);
        assertNoRequest();
        show(banner);
        assertNotNull(next("ad/banner"));
        next("impression");
    }

    @Test
    public void aPopupLinkThatNoAppOpensIsDroppedWithoutACrash() throws Exception {
        BannerAd ad = (BannerAd) show(Banner.create(activity, listener)).getChildAt(0);
        idle(1);
        // The inner WebViewTransport carries the popup back from onCreateWindow.
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // test passes only if onPageStarted returns without throwing.
        WebView.WebViewTransport transport = ad.new WebViewTransport();
        shadowOf(ad).getWebChromeClient().onCreateWindow(ad, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "http://example.test/page", null);
    }
}
