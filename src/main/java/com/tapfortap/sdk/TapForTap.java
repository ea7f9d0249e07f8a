/*
 * Holds the SDK-wide settings in static fields and runs start-up. initialize stores the API key,
 * sets up logging, device info, the disk cache and the asset store, records the provider classes,
 * then submits InitializeRequest. Its answer sets the preferred SDK lists for break, rescue and
 * achievement ads, marks the SDK initialized and tells the listeners on the main thread. Other
 * classes read the environment, enabled and test-mode flags from here, and getAdProviders builds a
 * fresh set of providers on each call.
 */
package com.tapfortap.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: initialization and the settings that every request reads.
 */
public final class TapForTap {
    private static final String TAG = TapForTap.class.getName();
    private static final String VERSION = "4.2.2";
    private static final String PRODUCTION = "https://api.tapfortap.com/";
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes given to DiskCache as its size.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    /** The plugin the SDK runs under and its version; a bridge such as the engine's sets them. */
    public static String PLUGIN = "android";
    public static String PLUGIN_VERSION = VERSION;
    /**
     * Set true only after a successful initialize answer; nothing here sets it back to false.
     */
    static boolean isInitialized = false;

    private static String apiKey;
    /**
     * ApiRequest.getPath appends each request's path to this, so the default gives PRODUCTION
     * followed by "impression" for an impression report.
     */
    private static String environment = PRODUCTION;
    private static boolean enabled = true;
    private static boolean testMode = false;
    /**
     * Empty until initialize runs; each call replaces the array instead of adding to it.
     */
    private static Class<?>[] adProviderClasses = new Class<?>[0];
    /**
     * Listeners stay registered for good; each later initialize result reaches all of them.
     */
    private static final List<InitializationListener> initializationListeners = new ArrayList<InitializationListener>();

    public interface InitializationListener {
        /**
         * shouldShow is isEnabled() at the moment the listeners run.
         */
        void onSuccess(boolean shouldShow);
        void onFail(String message, Throwable throwable);
    }

    public enum Gender {
        MALE("male"), FEMALE("female"), NONE("none");

        private final String name;

        Gender(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private TapForTap() {
    }

    public static void initialize(Context context, String apiKey) {
        initialize(context, apiKey, new Class<?>[0]);
    }

    /**
     * Initializes the SDK with the ad providers of the given classes, which must extend AdProvider.
     */
    public static void initialize(Context context, String apiKey, Class<?>... plugins) {
        TapForTap.apiKey = apiKey;
        TapForTapLog.initialize(context);
        DeviceInfo.initialize(context);
        DiskCache.initialize(new File(context.getCacheDir(), "tapfortap"), CACHE_SIZE);
        AssetManager.initialize(context);
        // The varargs array is kept as given; its classes are instantiated later, in
        // getAdProviders.
        adProviderClasses = plugins;

        // Submitted last, after every local store is set up; its outcome arrives through
        // InitializeRequest's onSuccess or onFailure.
        ApiRequest.submit(new InitializeRequest(context));
    }

    /**
     * The listener hears the end of every initialization that follows.
     */
    public static void addInitializationListener(InitializationListener listener) {
        // A listener added after an initialization has ended does not hear that result, and one
        // added twice is called twice.
        initializationListeners.add(listener);
    }

    private static class InitializeRequest extends ApiRequest {
        private final Context context;

        InitializeRequest(Context context) {
            super("initialize");
            this.context = context;
        }

        /**
         * Looks up the ids here, on the background thread, as Play Services refuses the main one.
         */
        @Override
        boolean onBeforeRequest() {
            IdInfo.initialize(context);
            return true;
        }

        @Override
        void onSuccess(JSONObject json) throws JSONException {
            // A missing key throws JSONException here, before isInitialized is set and before any
            // listener is called.
            JSONObject preferredSDKs = json.getJSONObject("preferred_sdks");
            BreakAd.setPreferredSDKs(preferredSDKs.getJSONArray("break"));
            RescueAd.setPreferredSDKs(preferredSDKs.getJSONArray("rescue"));
            RewardAd.setPreferredSDKs(preferredSDKs.getJSONArray("achievement"));
            isInitialized = true;
            // Listeners are always called on the main thread.
            Utils.postToMainLooper(new Runnable() {
                @Override
                public void run() {
                    // A copy is iterated, so a listener may add listeners during the callback;
                    // those are first called on the next result.
                    for (InitializationListener listener : new ArrayList<InitializationListener>(initializationListeners)) {
                        listener.onSuccess(isEnabled());
                    }
                }
            });
        }

        @Override
        void onFailure(final String message, final Throwable throwable) {
            TapForTapLog.e(TAG, "Failed to initialize: " + message);
            Utils.postToMainLooper(new Runnable() {
                @Override
                public void run() {
                    for (InitializationListener listener : new ArrayList<InitializationListener>(initializationListeners)) {
                        listener.onFail(message, throwable);
                    }
                }
            });
        }
    }

    /**
     * @return new instances of the plug-in classes given to initialize and of the SDK's own
     * provider, so that each caller's providers report to it alone
     */
    static List<AdProvider> getAdProviders() {
        List<AdProvider> adProviders = new ArrayList<AdProvider>();
        for (Class<?> plugin : adProviderClasses) {
            try {
                // newInstance needs a public no-argument constructor; a class that isn't an
                // AdProvider fails the cast with a ClassCastException, which is caught and skipped
                // like the other failures.
                adProviders.add((AdProvider) plugin.newInstance());
            } catch (Exception e) {
                TapForTapLog.e(TAG, "Skipping " + plugin.getName() + ": it is not an AdProvider that can be created.", e);
            }
        }
        // The SDK's own provider always comes last; two valid plugin classes give a list of three
        // providers.
        adProviders.add(new TapForTapAdProvider());
        return adProviders;
    }

    /**
     * @return true when the app's manifest lacks either full-screen ad activity
     */
    static boolean androidManifestIsMissingFullScreenActivity(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Both activities must be declared: if either lookup throws NameNotFoundException, the
            // method returns true.
            packageManager.getActivityInfo(new ComponentName(context, FreeformFullScreenAdActivity.class), 0);
            packageManager.getActivityInfo(new ComponentName(context, TemplatedFullScreenAdActivity.class), 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Points requests at another server; the base URL ends with a slash, for example
     * http://127.0.0.1:8080/. Null goes back to production.
     */
    public static void setEnvironment(String baseUrl) {
        // The URL is stored as given; paths are appended to it without adding a slash.
        environment = baseUrl == null ? PRODUCTION : baseUrl;
    }

    static String getEnvironment() {
        return environment;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !enabled;
    }

    public static void enableTapForTap() {
        enabled = true;
    }

    public static void disableTapForTap() {
        enabled = false;
    }

    public static boolean isInTestMode() {
        return testMode;
    }

    public static void enableTestMode() {
        testMode = true;
    }

    public static void disableTestMode() {
        testMode = false;
    }

    public static void setYearOfBirth(int yearOfBirth) {
        UserInfo.setYearOfBirth(yearOfBirth);
    }

    public static void setGender(Gender gender) {
        UserInfo.setGender(gender);
    }

    public static void setLocation(Location location) {
        UserInfo.setLocation(location);
    }

    public static void setUserAccountId(String userAccountId) {
        UserInfo.setUserAccountId(userAccountId);
    }
}
