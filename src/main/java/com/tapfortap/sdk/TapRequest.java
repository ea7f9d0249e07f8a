/*
 * Builds a tap report for the API's tap path, with the impression id and the x, y position as
 * payload fields, and submits it through ApiRequest.submit. The outcome is only logged. A tap that
 * comes from a page link arrives with x and y set to 0.
 */
package com.tapfortap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a tap on the ad with the given impression id, at x, y in the ad's view.
 */
class TapRequest extends ApiRequest {
    private static final String TAG = TapRequest.class.getName();
    private final String impressionId;
    private final float x;
    private final float y;

    private TapRequest(String impressionId, float x, float y) {
        super("tap");
        this.impressionId = impressionId;
        this.x = x;
        this.y = y;
    }

    static void start(String impressionId, float x, float y) {
        submit(new TapRequest(impressionId, x, y));
    }

    @Override
    void addTo(JSONObject payload) throws JSONException {
        // With org.json, putting a null value removes the key, so a null impression id leaves the
        // field out.
        payload.put("impression_id", impressionId);
        payload.put("x", x);
        payload.put("y", y);
    }

    @Override
    void onSuccess(JSONObject json) {
        TapForTapLog.d(TAG, "Tap logged.");
    }

    @Override
    void onFailure(String message, Throwable throwable) {
        TapForTapLog.e(TAG, "Failed to log tap: " + message);
    }
}
