/*
 * Requests an ad from a server path and hands the result to a ResponseListener. start builds the
 * request, fires a tracking pixel only for the banner path, and submits it. The request task later
 * calls onSuccess or onFailure, and onSuccess records a local file URL from DiskCache for each
 * image before passing on the Ad.
 */
package com.tapfortap.sdk;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AdRequest extends ApiRequest {
    private static final String TAG = AdRequest.class.getName();

    private HashMap<String, Object> params = new HashMap<String, Object>();

    private final ResponseListener responseListener;

    private AdRequest(String path, HashMap<String, Object> params, ResponseListener responseListener) {
        super(path);
        // The caller's map replaces the empty default and is kept as is; ApiRequestTask reads it
        // through getParams to copy its Integer and String entries into the JSON payload.
        this.params = params;
        this.responseListener = responseListener;
    }

    static void start(String path, HashMap<String, Object> params, ResponseListener responseListener) {
        TapForTapLog.d(TAG,"Starting a new AdRequest for path " + path + " and with params: " + params.keySet().toString());

        AdRequest adRequest = new AdRequest(path, params, responseListener);

        if (path.equals("ad/banner")) {
            // tracks if a phone has requested a sdk banner ad from tap for tap
            TrackingPixelTask trackingTask = new TrackingPixelTask();
            trackingTask.execute(trackingTask.getTrackingPixelTaskParams("tapfortap", "tapfortap", "banner"));
        }
        submit(adRequest);
    }

    public HashMap<String,Object> getParams() {
        return params;
    }

    @Override
    void onSuccess(JSONObject json) throws JSONException {
        Ad ad = new Ad(json);

        // A cache miss (null path) leaves that image without a file URL and the loop goes on. An
        // IOException ends the loop, so the listener gets onFailure and never gets onSuccess for
        // this ad.
        for (int imageIndex = 0; imageIndex < ad.length(); imageIndex++) {
            try {
                if (ad.getImageUrl(imageIndex) != null) {
                    String imagePath = DiskCache.get(ad.getImageUrl(imageIndex));
                    if (imagePath != null) {
                        ad.putImageFileUrl(imageIndex, "file://" + imagePath);
                    }
                }

            } catch (IOException e) {
                responseListener.onFailure("Could not get image: " + ad.getImageUrl(imageIndex), e);
                return;
            }
        }

        responseListener.onSuccess(ad);
    }

    @Override
    void onFailure(String msg, Throwable e) {
        responseListener.onFailure(msg, e);
    }

    interface ResponseListener {
        void onSuccess(Ad ad);
        void onFailure(String msg, Throwable e);
    }
}
