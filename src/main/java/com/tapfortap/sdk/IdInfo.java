/*
 * Collects device identifiers in initialize and keeps them in static fields that addTo copies into
 * each request JSON. The device id is the Play Services advertising id when tracking is not
 * limited, the Wi-Fi MAC address when it is limited, and Settings.Secure.ANDROID_ID when the
 * advertising id cannot be fetched, with androidIdType set to gaid, mac or legacy. App version
 * goes through a OneShotVariable, so it is added only to the first JSON passed to addTo.
 */
package com.tapfortap.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static device identifiers added to every request. initialize must run before addTo or
 * getPackageName are used.
 */
class IdInfo {

    private static final String TAG = IdInfo.class.getName();
    private static final AppVersion appVersion = new AppVersion();
    /**
     * Null until initialize runs.
     */
    public static Boolean hasAdvertisingId;
    /**
     * Only the limited-tracking branch sets this true, and nothing sets it back to false.
     */
    public static Boolean limitAdTrackingEnabled = false;
    public static String androidId;
    public static String androidIdType;
    public static String macAddress;
    public static String packageName;

    /**
     * Application context read later by AppVersion and the advertising id lookup, both of which
     * depend on initialize having run.
     */
    private static Context context;

    public static class AdvertisingIdNotAvailableException extends Exception {
        public AdvertisingIdNotAvailableException(String message) {
            super(message);
        }
    }

    static void initialize(Context context) {
        IdInfo.context = context.getApplicationContext();

        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        // Read before the try so the value is there for the limited-tracking branch and for addTo
        // in every branch.
        macAddress = wifiInfo.getMacAddress();

        try {

            // Under limited ad tracking the MAC address, read above, is used as the device id.
            if (getIsLimitAdTrackingEnabled()) {
                androidId = macAddress;
                hasAdvertisingId = false;
                limitAdTrackingEnabled = true;
                androidIdType = "mac";
            } else {
                // getIdInfo is queried twice, once for the limit flag and once here; either call
                // throwing drops into the legacy fallback.
                androidId = getAdvertisingId();
                hasAdvertisingId = true;
                androidIdType = "gaid";
            }

            TapForTapLog.i(TAG, "Using Advertising ID: " + androidId);

        } catch (AdvertisingIdNotAvailableException e) {

            TapForTapLog.e(TAG, "Advertising ID not available: " + e.getMessage());

            // In the fallback limitAdTrackingEnabled keeps its prior value.
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            hasAdvertisingId = false;

            TapForTapLog.w(TAG, "Using legacy Android ID: " + androidId);
            androidIdType = "legacy";
        }

        packageName = context.getPackageName();
    }

    static String getPackageName() {
        return packageName;
    }

    /**
     * appVersion is a single static instance, so app_version appears only in the first JSON this
     * fills.
     */
    static void addTo(JSONObject json) throws JSONException {
        json.put("device_id", IdInfo.androidId);
        json.put("has_advertising_id", IdInfo.hasAdvertisingId);
        json.put("limit_ad_tracking_enabled", IdInfo.limitAdTrackingEnabled);
        json.put("mac_address", IdInfo.macAddress);
        appVersion.addTo(json);
    }

    static class AppVersion extends InfoHelpers.OneShotVariable {

        AppVersion() {
            super("app_version");
        }

        /**
         * Falls back to "0" when the package has no versionName or cannot be found.
         */
        String get() {
            String version;
            try {
                version = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                if (version == null) {
                    version = "0";
                }
            } catch (PackageManager.NameNotFoundException e) {
                version = "0";
            }
            return version;
        }
    }

    private static String getAdvertisingId() throws AdvertisingIdNotAvailableException {
        return getIdInfo().getId();
    }

    private static boolean getIsLimitAdTrackingEnabled() throws AdvertisingIdNotAvailableException {
        return getIdInfo().isLimitAdTrackingEnabled();
    }

    /**
     * Every failure is mapped to AdvertisingIdNotAvailableException; RuntimeException is caught
     * ahead of Exception so its message is kept, and NoClassDefFoundError covers the Play Services
     * classes being absent at runtime.
     */
    private static AdvertisingIdClient.Info getIdInfo() throws AdvertisingIdNotAvailableException {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            throw new AdvertisingIdNotAvailableException("Error fetching Advertising ID: communication error");
        } catch (GooglePlayServicesNotAvailableException e) {
            throw new AdvertisingIdNotAvailableException("Error fetching Advertising ID: Play Services not available");
        } catch (GooglePlayServicesRepairableException e) {
            throw new AdvertisingIdNotAvailableException("Temporary error fetching Advertising ID from Play Services");
        } catch (RuntimeException e) {
            throw new AdvertisingIdNotAvailableException("Error fetching Advertising ID: " + e.getMessage());
        } catch (Exception e) {
            throw new AdvertisingIdNotAvailableException("Unknown Error");
        } catch (NoClassDefFoundError e) {
            throw new AdvertisingIdNotAvailableException("Class not found.");
        }
    }
}
