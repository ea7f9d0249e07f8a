package com.tapfortap.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Controls the loading and presentation of rescue interstitial ads.
 */
public class RescueAd extends GenericAd {

    /** Shared by all instances; each new ad takes its own clone at construction. */
    private static ArrayList<String> preferredSDKs = new ArrayList<String>();

    public RescueAd(Context context, Interstitial.ProviderListener listener) {
        super(context, listener);
        // Taking a clone lets this ad change its list without touching the shared one or other
        // ads' lists.
        this.availableAdSDKs = (ArrayList<String>) preferredSDKs.clone();
    }

    @Override
    protected String getAdType() {
        return "rescue";
    }

    public static void setPreferredSDKs(JSONArray preferredSDKsInfo) throws JSONException {
        ArrayList<String> sdks = new ArrayList<String>();
        for (int i = 0; i < preferredSDKsInfo.length(); i++) {
            sdks.add(preferredSDKsInfo.getString(i));
        }
        // The list is replaced, not edited, so clones already taken keep their contents. Ads
        // created before this runs start with an empty list.
        preferredSDKs = sdks;
    }

    @Override
    protected ArrayList<String> getPreferredSDKs() {
        // The shared list, not this ad's clone.
        return preferredSDKs;
    }
}
