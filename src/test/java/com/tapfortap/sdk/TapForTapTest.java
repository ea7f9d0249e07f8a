package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TapForTapTest {
    static final String INITIALIZED = "{\"status\":\"ok\",\"preferred_sdks\":{\"break\":[\"tapfortap\",\"other\"],"
            + "\"rescue\":[\"tapfortap\"],\"achievement\":[\"tapfortap\"]}}";
    private TestServer server;
    private final List<String> outcomes = new ArrayList<String>();
    private final TapForTap.InitializationListener listener = new TapForTap.InitializationListener() {
        @Override
        public void onSuccess(boolean shouldShow) {
            outcomes.add("success " + shouldShow);
        }

        @Override
        public void onFail(String message, Throwable throwable) {
            outcomes.add("fail " + message);
        }
    };

    /** A provider an app adds. */
    public static class AppProvider extends TestProvider {
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.answers.put("initialize", INITIALIZED);
        TapForTap.setEnvironment(server.url());
        TapForTap.isInitialized = false;
        TapForTap.enableTapForTap();
        TapForTap.disableTestMode();
        TapForTap.PLUGIN = "android";
        TapForTap.addInitializationListener(listener);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String initialize(Class<?>... plugins) throws Exception {
        outcomes.clear();
        TapForTap.initialize(RuntimeEnvironment.getApplication(), "test-key", plugins);
        idleUntil(() -> !outcomes.isEmpty());
        return outcomes.get(0);
    }

    @Test
    public void initializeSendsThePayloadAndSetsUpTheSdk() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "legacy-id");
        assertEquals("success true", initialize());

        TestServer.Request request = server.next();
        assertEquals("initialize", request.path);
        JSONObject payload = new JSONObject(request.body);
        assertEquals("test-key", payload.getString("api_key"));
        assertEquals("4.2.2", payload.getString("sdk_version"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), payload.getString("bundle_id"));
        assertFalse(payload.getJSONObject("device").getBoolean("has_advertising_id"));
        assertEquals("legacy-id", payload.getJSONObject("device").getString("device_id"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("main thread"));
        }
        assertTrue(payload.getJSONObject("device").has("model"));
        assertFalse(payload.has("test"));
        assertEquals("test-key", request.headers.getFirst("X-TFT-API-Key"));
        assertEquals("4.2.2", request.headers.getFirst("X-TFT-SDK"));
        assertNull(request.headers.getFirst("X-TFT-Plugin"));
        assertTrue(TapForTap.isInitialized);
        assertEquals(2, new BreakAd(RuntimeEnvironment.getApplication(), null).availableAdSDKs.size());
    }

    @Test
    public void aFailedOrUnreadableAnswerOrNoServerFailsInitialization() throws Exception {
        server.answers.put("initialize", "{\"status\":\"fail\"}");
        assertEquals("fail Failed to request ad.", initialize());
        server.answers.put("initialize", "not json");
        assertEquals("fail Failed to read response.", initialize());
        server.answers.put("initialize", "{\"status\":\"ok\"}");
        assertEquals("fail Failed to read response.", initialize());
        server.stop();
        assertEquals("fail Failed to execute post request.", initialize());
        assertFalse(TapForTap.isInitialized);
    }

    @Test
    public void aPluginThatIsNotAnAdProviderIsSkipped() throws Exception {
        assertEquals("success true", initialize(String.class, AppProvider.class));
        List<AdProvider> providers = TapForTap.getAdProviders();
        assertEquals(2, providers.size());
        assertTrue(providers.get(0) instanceof AppProvider);
        assertEquals("tapfortap", providers.get(1).getPluginName());
    }

    @Test
    public void userInfoGoesOnceAfterEachChange() throws Exception {
        TapForTap.setYearOfBirth(1990);
        TapForTap.setGender(TapForTap.Gender.FEMALE);
        Location location = new Location("");
        location.setLatitude(43.5);
        location.setLongitude(-79.25);
        TapForTap.setLocation(location);
        TapForTap.setUserAccountId("player-1");
        initialize();
        JSONObject device = new JSONObject(server.next().body).getJSONObject("device");
        assertEquals("1990", device.getString("year_of_birth"));
        assertEquals("female", device.getString("gender"));
        assertEquals("43.5x-79.25", device.getString("location"));
        assertEquals("player-1", device.getString("user_account_id"));

        TapForTap.setGender(TapForTap.Gender.MALE);
        initialize();
        device = new JSONObject(server.next().body).getJSONObject("device");
        assertEquals("male", device.getString("gender"));
        assertFalse(device.has("year_of_birth"));
        assertFalse(device.has("user_account_id"));
    }

    @Test
    public void theAppVersionGoesOnce() throws Exception {
        IdInfo.initialize(RuntimeEnvironment.getApplication());
        IdInfo.AppVersion appVersion = new IdInfo.AppVersion();
        JSONObject first = new JSONObject();
        JSONObject second = new JSONObject();
        appVersion.addTo(first);
        appVersion.addTo(second);
        assertTrue(first.has("app_version"));
        assertFalse(second.has("app_version"));
    }

    @Test
    public void disablingFailsEveryRequestWithoutACallUntilEnabled() throws Exception {
        TapForTap.disableTapForTap();
        assertEquals("fail Tap for Tap is disabled.", initialize());
        assertNull(server.requests.poll());
        TapForTap.enableTapForTap();
        assertEquals("success true", initialize());
        assertEquals("initialize", server.next().path);
    }

    @Test
    public void testModeAndPluginHeadersFollowTheSettings() throws Exception {
        TapForTap.enableTestMode();
        TapForTap.PLUGIN = "unity";
        TapForTap.PLUGIN_VERSION = "1.2";
        initialize();
        TestServer.Request request = server.next();
        assertTrue(new JSONObject(request.body).getBoolean("test"));
        assertEquals("unity", request.headers.getFirst("X-TFT-Plugin"));
        assertEquals("1.2", request.headers.getFirst("X-TFT-Plugin-Version"));

        TapForTap.disableTestMode();
        TapForTap.PLUGIN = null;
        initialize();
        request = server.next();
        assertFalse(new JSONObject(request.body).has("test"));
        assertNull(request.headers.getFirst("X-TFT-Plugin"));
    }
}
