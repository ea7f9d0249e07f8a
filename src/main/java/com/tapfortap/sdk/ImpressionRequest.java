/*
 * Sends the given impression ids to the API's impression path through ApiRequest.submit, adding
 * them to the payload under impression_ids. Success and failure are only logged, so a failed
 * report is not sent again here.
 */
package com.tapfortap.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that the ads with the given impression ids were shown.
 */
class ImpressionRequest extends ApiRequest {
    private static final String TAG = ImpressionRequest.class.getName();
    private final JSONArray impressionIds;

    private ImpressionRequest(JSONArray impressionIds) {
        super("impression");
        this.impressionIds = impressionIds;
    }

    static void start(JSONArray impressionIds) {
        submit(new ImpressionRequest(impressionIds));
    }

    @Override
    void addTo(JSONObject payload) throws JSONException {
        payload.put("impression_ids", impressionIds);
    }

    @Override
    void onSuccess(JSONObject json) {
        TapForTapLog.d(TAG, "Impression logged.");
    }

    @Override
    void onFailure(String message, Throwable throwable) {
        TapForTapLog.e(TAG, "Failed to log impression: " + message);
    }
}
