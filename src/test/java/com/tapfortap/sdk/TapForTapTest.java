package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TapForTapTest {
    static final String INITIALIZED = "{\"status\":\"ok\",\"preferred_sdks\":{\"break\":[\"tapfortap\"],"
            + "\"rescue\":[\"tapfortap\"],\"achievement\":[\"tapfortap\"]}}";
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        TapForTap.setEnvironment(server.url());
        TapForTap.isInitialized = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeReachesTheServerAndSetsIsInitialized() throws Exception {
        server.answers.put("initialize", INITIALIZED);

        TapForTap.initialize(RuntimeEnvironment.getApplication(), "test-key");

        String[] request = server.requests.poll(10, TimeUnit.SECONDS);
        assertEquals("initialize", request[0]);
        JSONObject payload = new JSONObject(request[1]);
        assertEquals("test-key", payload.getString("api_key"));
        assertEquals("4.2.2", payload.getString("sdk_version"));
        idleUntil(() -> TapForTap.isInitialized);
        assertTrue(TapForTap.isInitialized);
    }

    @Test
    public void aFailedAnswerLeavesTheSdkUninitialized() throws Exception {
        server.answers.put("initialize", "{\"status\":\"fail\"}");
        final String[] failure = new String[1];
        TapForTap.addInitializationListener(new TapForTap.InitializationListener() {
            @Override
            public void onSuccess(boolean shouldShow) {
            }

            @Override
            public void onFail(String message, Throwable throwable) {
                failure[0] = message;
            }
        });

        TapForTap.initialize(RuntimeEnvironment.getApplication(), "test-key");

        idleUntil(() -> failure[0] != null);
        assertEquals("Failed to request ad.", failure[0]);
        assertFalse(TapForTap.isInitialized);
    }
}
