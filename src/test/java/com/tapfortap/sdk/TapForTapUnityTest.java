package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tapfortap.sdk.tapfortapunity.BannerListenerUnity;
import com.tapfortap.sdk.tapfortapunity.BannerUnity;
import com.tapfortap.sdk.tapfortapunity.InterstitialListenerUnity;
import com.tapfortap.sdk.tapfortapunity.InterstitialUnity;
import com.tapfortap.sdk.tapfortapunity.TapForTapUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TapForTapUnityTest {
    private TestServer server;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.answers.put("initialize", TapForTapTest.INITIALIZED);
        server.answers.put("ad/banner", BannerTest.HTML_AD);
        server.answers.put("ad/interstitial", InterstitialTest.HTML_AD);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TapForTapUnity.setEnviorment(server.url());
        TapForTap.isInitialized = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject initialize(String classes) throws Exception {
        TapForTap.isInitialized = false;
        TapForTapUnity.initialize("unity-key", classes);
        TapForTapTest.idleUntil(() -> TapForTap.isInitialized);
        return new JSONObject(server.next("initialize").body);
    }

    private void waitToHear(String event) throws Exception {
        TapForTapTest.idleUntil(() -> heard.contains(event));
        assertTrue(heard + " lacks " + event, heard.contains(event));
    }

    @Test
    public void initializePassesTheNamedProvidersAndThePluginVersion() throws Exception {
        TapForTapUnity.setPluginVersion("2.0");
        TapForTapUnity.enableTestMode();
        JSONObject payload = initialize(" TapForTapTest$AppProvider, no.such.Name,com.tapfortap.sdk.InterstitialTest$AppProvider");
        List<AdProvider> providers = TapForTap.getAdProviders();
        assertEquals(3, providers.size());
        assertTrue(providers.get(0) instanceof TapForTapTest.AppProvider);
        assertTrue(providers.get(1) instanceof InterstitialTest.AppProvider);
        assertEquals("unity", payload.getString("plugin"));
        assertEquals("2.0", payload.getString("plugin_version"));
        assertTrue(payload.getBoolean("test"));
        assertEquals("unity-key", TapForTapUnity.getApiKey());
        assertEquals("4.2.2", TapForTapUnity.getVersion());

        TapForTapUnity.disableTestMode();
        TapForTapUnity.disableTapForTap();
        assertFalse(TapForTapUnity.isEnabled() || TapForTapUnity.isInTestMode());
        TapForTapUnity.enableTapForTap();
        TapForTapUnity.initialize("unity-key");
        TestServer.Request request = server.next();
        assertEquals("unity", request.headers.getFirst("X-TFT-Plugin"));
        assertFalse(new JSONObject(request.body).has("test"));
        TapForTap.PLUGIN = "android";
    }

    @Test
    public void userInfoFromTheEngineReachesTheRequest() throws Exception {
        String[] genders = {"male", "female", "none"};
        int[] codes = {0, 1, 7};
        for (int i = 0; i < codes.length; i++) {
            TapForTapUnity.setGender(codes[i]);
            assertEquals(genders[i], initialize("").getJSONObject("device").getString("gender"));
        }
        TapForTapUnity.setLocation(1.5, -2.25);
        TapForTapUnity.setYearOfBirth(2001);
        TapForTapUnity.setUserAccountId("u-7");
        JSONObject device = initialize("").getJSONObject("device");
        assertEquals("1.5x-2.25", device.getString("location"));
        assertEquals("2001", device.getString("year_of_birth"));
        assertEquals("u-7", device.getString("user_account_id"));
    }

    @Test
    public void bannersArePlacedInOneOverlayAndReportToTheEngine() throws Exception {
        initialize("");
        BannerListenerUnity listener = new BannerListenerUnity() {
            public void bannerOnReceive() { heard.add("receive"); }
            public void bannerOnFail(String reason) { heard.add("fail " + reason); }
            public void bannerOnTap() { heard.add("tap"); }
        };
        BannerUnity bottomRight = new BannerUnity();
        bottomRight.create(5, 50, 320, listener);
        new BannerUnity().create(9, 50, 320, listener);
        ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        RelativeLayout overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(2, overlay.getChildCount());
        Banner banner = (Banner) overlay.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(100, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        int[] other = ((RelativeLayout.LayoutParams) overlay.getChildAt(1).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, other[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, other[RelativeLayout.CENTER_HORIZONTAL]);

        for (int i = 0; i < banner.getChildCount(); i++) {
            shadowOf((BannerAd) banner.getChildAt(i)).performSuccessfulPageLoadClientCallbacks();
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        waitToHear("receive");
        bottomRight.hide();
        assertEquals(View.GONE, banner.getVisibility());
        bottomRight.show();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Hidden, the banners ask for nothing when later tests initialize.
        ((Banner) overlay.getChildAt(1)).hide();
        bottomRight.stopShowingAds();

        server.answers.put("ad/banner", "{\"status\":\"fail\"}");
        bottomRight.showNewAd();
        waitToHear("fail Failed to request ad.");
        bottomRight.hide();
    }

    @Test
    public void interstitialsLoadAndABadIconUrlFailsAtOnce() throws Exception {
        initialize("");
        InterstitialListenerUnity listener = new InterstitialListenerUnity() {
            public void interstitialDidReceiveAd() { heard.add("receive"); }
            public void interstitialDidFail(String reason) { heard.add("fail " + reason); }
            public void interstitialDidShow() { heard.add("show"); }
            public void interstitialWasTapped() { heard.add("tap"); }
            public void interstitialWasDismissed() { heard.add("dismiss"); }
            public void interstitialAdWasRewarded() { heard.add("reward"); }
        };
        InterstitialUnity interstitial = new InterstitialUnity();
        interstitial.loadRescueInterstitial(listener, "t", "b", "e", "r", "not a url", "o");
        interstitial.loadAchievementInterstitial(listener, "d", "r", "::");
        assertEquals("[fail Malformed rescueRewardIconUrl!, fail Malformed achievementRewardIconUrl!]", heard.toString());

        interstitial.loadBreakInterstitial(listener);
        waitToHear("receive");
        assertTrue(interstitial.isReadyToShow());
        interstitial.show();
        assertEquals(FreeformFullScreenAdActivity.class.getName(), shadowOf(UnityPlayer.currentActivity.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
