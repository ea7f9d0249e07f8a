/*
 * Sends one tracking request per execution in the background. A TrackingPixelTaskParams object
 * captures SDK, app, device and network details when it is built; doInBackground turns the first
 * params object into a query string, appends it to that object's base url and performs a blocking
 * GET with OkHttp, returning the response body. Any exception during the request becomes the
 * result "fail", and onPostExecute only logs the result on the UI thread. A static counter shared
 * by every task in the process numbers each query string as session_depth.
 */
package com.tapfortap.sdk;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class TrackingPixelTask extends AsyncTask<TrackingPixelTask.TrackingPixelTaskParams, Void, String> {
    /**
     * This is a non-static inner class, so sdkVersion and apiKey are read from TapForTap when each
     * instance is built, before the constructor body runs.
     */
    public class TrackingPixelTaskParams{
        String sdkVersion = TapForTap.getVersion();
        String fillingNetwork;
        String availableNetworks;
        String timestamp;
        String type;
        String app;
        String url;
        String deviceIdType; // android id type or mac
        String deviceId;
        String platform;
        String plugin;
        String pluginVersion;
        String apiKey = TapForTap.getApiKey();

        public TrackingPixelTaskParams(String fillingNetwork, String availableNetworks, String type) {
            this.fillingNetwork= fillingNetwork;
            this.availableNetworks = availableNetworks;
            this.type = type;
            // The timestamp is in milliseconds since the epoch and records when the params were
            // built, not when the request is sent.
            this.timestamp = Long.toString(System.currentTimeMillis());
            this.app = IdInfo.getPackageName();
            this.url = "https://tracker.pretio.in/sdk?";
            this.platform = "android";            
            this.plugin = TapForTap.PLUGIN;
            this.pluginVersion = TapForTap.PLUGIN_VERSION;
            // When the id type is "random", the MAC address is reported under the type "mac" in
            // place of the Android id.
            if (IdInfo.androidIdType.equals("random")) {
                this.deviceIdType = "mac";
                this.deviceId = IdInfo.macAddress;
            } else {
                this.deviceIdType = IdInfo.androidIdType;
                this.deviceId = IdInfo.androidId;
            }
       }
    }
    /**
     * Starts at 1 and is shared by all tasks; each getParams call reads it and then increments it,
     * so the first request in a process sends 1, the next 2, and so on.
     */
    private static int sessionDepth = 1;

    @Override
    protected String doInBackground(TrackingPixelTaskParams... taskParams) {
        // Only the first params argument is read; any further ones are ignored.
        String trackingPixelParamString = getParams(taskParams[0]);
        TapForTapLog.d("TrackingPixelTask", "Executing TrackingPixelTask! Params: " + trackingPixelParamString );
        try {
            // The base url ends in "?", so appending the parameter string directly yields the full
            // request address.
            return getUrl(taskParams[0].url + trackingPixelParamString);
        } catch (Exception e) {
            TapForTapLog.d("TrackingPixelTask", "Failed to execute TrackingPixelTask! Reason: " + e.getMessage());
            return "fail";
        }
  
    }

    @Override
    protected void onPostExecute(String result) {
        TapForTapLog.d("TrackingPixelTask", "Finished requesting pixel. Result: " + result);
    }

    /**
     * Each value is appended as its string form, so a null field appears as the text null.
     */
    private String getParams(TrackingPixelTaskParams taskParams) {
        String toReturn = "";

        toReturn += "sdk_version=" +  taskParams.sdkVersion;
        toReturn += "&filling_network=" + taskParams.fillingNetwork;
        toReturn += "&available_networks=" + taskParams.availableNetworks;
        toReturn += "&timestamp=" + taskParams.timestamp;
        toReturn += "&device_id_type=" + taskParams.deviceIdType;
        toReturn += "&device_id=" + taskParams.deviceId;
        toReturn += "&type=" + taskParams.type;
        toReturn += "&app=" + taskParams.app;
        toReturn += "&api_key=" + taskParams.apiKey;
        toReturn += "&platform=" + taskParams.platform;
        toReturn += "&plugin=" + taskParams.plugin;
        toReturn += "&plugin_version=" + taskParams.pluginVersion;
        toReturn += "&session_depth=" + sessionDepth++;

        return toReturn;
    }

    /**
     * execute blocks until the response arrives, which is why this runs only from doInBackground
     * and not on the main thread.
     */
    private String getUrl(String stringURL) throws IOException  {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
            .url(stringURL)
            .build();

        Response response = client.newCall(request).execute();

        return response.body().string();
    }

    /**
     * Because TrackingPixelTaskParams is an inner class, creating one needs an enclosing task
     * instance; this method supplies it.
     */
    public TrackingPixelTaskParams getTrackingPixelTaskParams(String fillingNetwork, String availableNetworks, String kind) {
        return new TrackingPixelTaskParams(fillingNetwork, availableNetworks, kind);
    }
}
