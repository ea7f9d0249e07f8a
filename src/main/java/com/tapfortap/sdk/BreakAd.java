/*
 * Interstitial ad of type "break" built on GenericAd. setPreferredSDKs replaces a static list
 * shared by all instances, and each new BreakAd starts from a copy of it as its available SDKs, so
 * later updates reach only instances created afterwards.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Controls the loading and presentation of interstitial ads.
 * <p>
 */
public class BreakAd extends GenericAd {

    private static ArrayList<String> preferredSDKs = new ArrayList<String>();

    public BreakAd(Context context, Interstitial.ProviderListener listener) {
        super(context,listener);
        this.availableAdSDKs = (ArrayList<String>)preferredSDKs.clone();
    }

    @Override
    protected String getAdType () {
        return "break";
    }

    public static void setPreferredSDKs(JSONArray preferredSDKsInfo) throws JSONException {
        preferredSDKs = new ArrayList<String>();

        for(int i = 0; i < preferredSDKsInfo.length(); i++){
            preferredSDKs.add(preferredSDKsInfo.getString(i));
        }
    }

    @Override
    protected ArrayList<String> getPreferredSDKs() {
        return preferredSDKs;
    }

}
