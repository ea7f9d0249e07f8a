/*
 * Wraps one JSON answer from the ad API and reads its fields on demand: the top-level html and
 * refresh_rate, and per-creative fields inside the "ads" array. Most getters read creative 0,
 * while getImpressionIds walks every creative. The wrapped object is changed in place by
 * putImageFileUrl, so later getters and getAdAsString see the cached image path. The construction
 * time is kept so the ad's age can be measured against TIMEOUT.
 */
package com.tapfortap.sdk;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad as the API answers it; the layout is described in README.md.
 */
class Ad {
    /** How long, in ms, a downloaded interstitial stays valid before it is shown. */
    private static final long TIMEOUT = 60 * 60 * 1000;
    /**
     * Returned by getRefreshRate when refresh_rate is missing or is not a number.
     */
    private static final int DEFAULT_REFRESH_RATE = 30;

    private final JSONObject json;
    /**
     * Stamped when this object is constructed, so the age counts from wrapping the JSON.
     */
    private final Date timeDownloaded = new Date();

    Ad(JSONObject json) {
        this.json = json;
    }

    static long getTimeout() {
        return TIMEOUT;
    }

    Date getTimeDownloaded() {
        return timeDownloaded;
    }

    String getAdAsString() {
        // Includes any image_file_url added by putImageFileUrl, so parsing this text into a new Ad
        // keeps the cached path.
        return json.toString();
    }

    /** @return the number of creatives in the ad */
    int length() {
        JSONArray creatives = json.optJSONArray("ads");
        // A missing or non-array "ads" gives 0 instead of an exception.
        return creatives == null ? 0 : creatives.length();
    }

    String getHTML() {
        // isNull is true both for a missing key and for JSON null, so both come back as Java null
        // instead of a string.
        return json.isNull("html") ? null : json.optString("html");
    }

    int getRefreshRate() {
        return json.optInt("refresh_rate", DEFAULT_REFRESH_RATE);
    }

    String getImageUrl(int index) throws JSONException {
        return getString(creative(index), "image_url");
    }

    void putImageFileUrl(int index, String fileUrl) throws JSONException {
        creative(index).put("image_file_url", fileUrl);
    }

    String getFirstFileUrl() {
        // Unlike the other first-creative getters, this one never throws: no ads, a first entry
        // that isn't an object, or no file_url all give null.
        JSONArray creatives = json.optJSONArray("ads");
        JSONObject first = creatives == null ? null : creatives.optJSONObject(0);
        return first == null ? null : getString(first, "file_url");
    }

    /** @return the cached image's file URL, else its remote URL */
    String getFirstImageFileUrl() throws JSONException {
        String fileUrl = getString(creative(0), "image_file_url");
        return fileUrl != null ? fileUrl : getImageUrl(0);
    }

    /** @return the click-through URL */
    String getFirstUrl() throws JSONException {
        // getString throws when url is missing, unlike the private helper, which returns null.
        return creative(0).getString("url");
    }

    String getFirstImpressionId() throws JSONException {
        return creative(0).getString("impression_id");
    }

    JSONArray getImpressionIds() throws JSONException {
        JSONArray ids = new JSONArray();
        // Every creative must have an impression_id, or the whole call throws; for example,
        // creatives with ids "a" and "b" give ["a","b"].
        for (int i = 0; i < length(); i++) {
            ids.put(creative(i).getString("impression_id"));
        }
        return ids;
    }

    private JSONObject creative(int index) throws JSONException {
        // Throws JSONException when "ads" is missing or the index is out of range or not an
        // object.
        return json.getJSONArray("ads").getJSONObject(index);
    }

    private static String getString(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }
}
