/*
 * Static entry points for Unity that forward to TapForTap, supplying UnityPlayer.currentActivity
 * where an activity is needed and converting Unity-friendly arguments, such as integer gender
 * codes, coordinate pairs and comma-separated class names, into SDK types. setPluginVersion sets
 * TapForTap's plugin fields, which TrackingPixelTaskParams reads each time it is built.
 */
package com.tapfortap.sdk.tapfortapunity;

import android.location.Location;

import com.tapfortap.sdk.TapForTap;
import com.tapfortap.sdk.TapForTapLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public final class TapForTapUnity {
    public static void setPluginVersion(String version) {
        TapForTap.PLUGIN = "unity";
        TapForTap.PLUGIN_VERSION = version;
    }

    public static void initialize(String apiKey) {
        TapForTap.initialize(UnityPlayer.currentActivity, apiKey);
    }

    public static void initialize(String apiKey, String tapForTapClassesCommaSeparated) {
        // Spaces are removed before splitting, so "Banner, x.Y" gives Banner and x.Y; an empty
        // string gives one empty name, which becomes an unknown class and is logged.
        String[] classNames = tapForTapClassesCommaSeparated.replace(" ", "").split(",");
        List<Class<?>> classList = new ArrayList<Class<?>>();
        for (String className : classNames) {
            try {
                // A name without a dot gets the package prefix, so Banner becomes
                // com.tapfortap.sdk.Banner; names with a dot are used as written.
                if (!className.contains(".")) {
                    className = "com.tapfortap.sdk." + className;
                }
                Class<?> newClass = Class.forName(className);
                if (newClass != null) {
                    classList.add(newClass);
                }
            } catch (ClassNotFoundException exception) {
                // An unknown class is logged and skipped, and the classes that were found are
                // still passed on.
                TapForTapLog.e(TAG, "Class " + className + " was not found! Exception Message: " + exception.getMessage());
            }
        }
        TapForTap.initialize(UnityPlayer.currentActivity, apiKey, classList.toArray(new Class[classList.size()]));
    }

    public static void disableTapForTap() {
        TapForTap.disableTapForTap();
    }

    public static void enableTapForTap() {
        TapForTap.enableTapForTap();
    }

    public static void setYearOfBirth(int yearOfBirth) {
        TapForTap.setYearOfBirth(yearOfBirth);
    }

    public static void setGender(int gender) {

        TapForTap.Gender value = null;
        // 0 maps to MALE, 1 to FEMALE, and any other value to NONE.
        switch(gender) {
            case 0: value = TapForTap.Gender.MALE;
            break;
            case 1: value = TapForTap.Gender.FEMALE;
            break;
            default: value = TapForTap.Gender.NONE;
        }
        TapForTap.setGender(value);

    }

    public static void setLocation(double lat, double lon) {
        // The Location carries only the two coordinates; UserInfo turns them into its latitude x
        // longitude string.
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        TapForTap.setLocation(loc);
    }

    public static void setUserAccountId(String userAccountId) {
        TapForTap.setUserAccountId(userAccountId);
    }

    public static boolean isEnabled() {
        return TapForTap.isEnabled();
    }

    public static void enableTestMode() {
        TapForTap.enableTestMode();
    }

    public static void disableTestMode() {
        TapForTap.disableTestMode();
    }

    public static boolean isInTestMode() { return TapForTap.isInTestMode(); }

    public static void setEnviorment(String env) {
        TapForTap.setEnvironment(env);
    }

    public static String getApiKey() {
        return TapForTap.getApiKey();
    }
    public static String getVersion() {
        return TapForTap.getVersion();
    }

    private static final String TAG = TapForTapUnity.class.getName();
}
