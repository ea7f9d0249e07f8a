package com.tapfortap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST to one path of the TapForTap API, sent by ApiRequestTask.
 */
abstract class ApiRequest {
    private final String path;

    ApiRequest(String path) {
        this.path = path;
    }

    /**
     * @return the full URL: the environment's base URL followed by this request's path.
     */
    String getPath() {
        return TapForTap.getEnvironment() + path;
    }

    /**
     * Runs on the background thread before anything is sent; false cancels the request.
     */
    boolean onBeforeRequest() {
        return true;
    }

    /**
     * Adds this request's own fields to the payload.
     */
    void addTo(JSONObject payload) throws JSONException {
    }

    abstract void onSuccess(JSONObject json) throws JSONException;

    abstract void onFailure(String message, Throwable throwable);

    static void submit(ApiRequest request) {
        // Each call builds a new ApiRequestTask for its request.
        new ApiRequestTask().execute(request);
    }
}
