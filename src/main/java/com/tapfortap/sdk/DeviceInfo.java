/*
 * Keeps the application context and reads device facts from it, from Build and from the default
 * Locale; addTo writes them under fixed keys into a request's JSON. initialize must run before any
 * other method, as each one reads the static context.
 */
package com.tapfortap.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device that every request carries.
 */
class DeviceInfo {
    private static Context context;

    static void initialize(Context context) {
        // The application context is stored instead of the one passed in, so an Activity given
        // here is not held for the life of the process.
        DeviceInfo.context = context.getApplicationContext();
    }

    static String getOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than landscape, including undefined, reports as portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    /** @return the screen size in px, as "WIDTHxHEIGHT" */
    static String getResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example "1080x1920"; the width and height follow the current orientation.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    static void addTo(JSONObject device) throws JSONException {
        device.put("os_version", Build.VERSION.RELEASE);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("locale", Locale.getDefault().toString());
        device.put("resolution", getResolution());
        // A float scale factor: 2.0 means two pixels per dp.
        device.put("density", context.getResources().getDisplayMetrics().density);
    }
}
