package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TrackingPixelTaskTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        TapForTap.setEnvironment(server.url());
        IdInfo.initialize(RuntimeEnvironment.getApplication());
        TapForTapLog.setLogLevel(TapForTapLog.LogLevel.DEBUG);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String fillingNetwork) {
        TrackingPixelTask task = new TrackingPixelTask();
        TrackingPixelTask.TrackingPixelTaskParams params = task.getTrackingPixelTaskParams(fillingNetwork, "a,b", "break");
        params.url = server.url() + "sdk?";
        task.execute(params);
    }

    private static int sessionDepth(String query) {
        Matcher matcher = Pattern.compile("session_depth=(\\d+)").matcher(query);
        assertTrue(query, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void eachPixelIsOneGetWithTheFillFieldsAndADeeperSession() throws Exception {
        send("a");
        send("b");
        TestServer.Request first = server.next();
        TestServer.Request second = server.next();
        assertEquals("sdk", first.path);
        assertTrue(first.query, first.query.contains("filling_network=a&available_networks=a,b"));
        assertTrue(first.query.contains("&type=break&app=" + RuntimeEnvironment.getApplication().getPackageName()));
        assertEquals(sessionDepth(first.query) + 1, sessionDepth(second.query));
    }

    /** @return the params of the pixels sent so far, waiting for at least count of them */
    static List<String> pixels(int count) throws Exception {
        List<String> pixels = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        while (pixels.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            pixels.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingPixelTask")) {
                if (item.type == Log.DEBUG && item.msg.startsWith("Executing TrackingPixelTask! Params: ")) {
                    pixels.add(item.msg);
                }
            }
        }
        return pixels;
    }

    @Test
    public void genericAdReportsTheFillingNetworkOrNone() throws Exception {
        TapForTap.initialize(RuntimeEnvironment.getApplication(), "key", TestProvider.class);
        TapForTapLog.setLogLevel(TapForTapLog.LogLevel.DEBUG);
        BreakAd.setPreferredSDKs(new JSONArray("[\"TestProvider\",\"missing\"]"));
        final List<String> heard = new ArrayList<String>();
        Interstitial.ProviderListener listener = new InterstitialListenerRecorder(heard);

        TestProvider.fills = true;
        BreakAd filled = new BreakAd(RuntimeEnvironment.getApplication(), listener);
        filled.setParams(new HashMap<String, Object>());
        filled.load();
        assertTrue(pixels(1).get(0).contains("filling_network=TestProvider&available_networks=TestProvider,missing&"));

        ShadowLog.clear();
        TestProvider.fills = false;
        BreakAd unfilled = new BreakAd(RuntimeEnvironment.getApplication(), listener);
        unfilled.setParams(new HashMap<String, Object>());
        unfilled.load();
        assertTrue(pixels(1).get(0).contains("filling_network=none&available_networks=TestProvider,missing&"));
        assertEquals("fail No ad network returned an ad", heard.get(heard.size() - 1));
    }

    @Test
    public void aBannerRequestReportsTheSdksOwnNetwork() throws Exception {
        AdRequest.start("ad/banner", new HashMap<String, Object>(), new AdRequest.ResponseListener() {
            public void onSuccess(Ad ad) {
            }

            public void onFailure(String msg, Throwable e) {
            }
        });
        assertTrue(pixels(1).get(0).contains("filling_network=tapfortap&available_networks=tapfortap&"));
        assertTrue(pixels(1).get(0).contains("&type=banner&"));
    }

    /** Records what a GenericAd reports. */
    static class InterstitialListenerRecorder implements Interstitial.ProviderListener {
        private final List<String> heard;

        InterstitialListenerRecorder(List<String> heard) {
            this.heard = heard;
        }

        public void providerDidReceiveAd() { heard.add("receive"); }
        public void providerDidFailToReceiveAdWithReason(String reason, Throwable throwable) { heard.add("fail " + reason); }
        public void providerAdDidShow() { heard.add("show"); }
        public void providerAdWasTapped() { heard.add("tap"); }
        public void providerAdWasDismissed() { heard.add("dismiss"); }
        public void providerAdWasRewarded() { heard.add("reward"); }
    }
}
