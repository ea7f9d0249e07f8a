/*
 * Runs one ApiRequest on a background thread. Unless onBeforeRequest declines or the SDK is
 * disabled, it builds a JSON POST carrying app, SDK, device and format details plus the request's
 * own fields, sends it with OkHttp, and parses the reply as JSON. Each failure stage (building,
 * sending, reading, or a "fail" status) calls the request's onFailure once and stops. Asset data
 * in a successful reply is stored through AssetManager before onSuccess is called.
 */
package com.tapfortap.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<ApiRequest, Void, Void> {
    private static final String TAG = ApiRequestTask.class.getName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @Override
    protected Void doInBackground(ApiRequest... requests) {
        // Only the first request is used; any further arguments are ignored, and an empty argument
        // array throws.
        ApiRequest request = requests[0];
        // When onBeforeRequest returns false, nothing is sent and neither callback runs.
        if (request.onBeforeRequest()) {
            if (TapForTap.isDisabled()) {
                TapForTapLog.e(TAG, "Tap for Tap is disabled.");
                request.onFailure("Tap for Tap is disabled.", new Exception("Tap for Tap is disabled."));
            } else {
                OkHttpClient client = new OkHttpClient();
                Request postRequest;
                try {
                    postRequest = getPostRequest(request);
                } catch (Exception e) {
                    TapForTapLog.e(TAG, "Failed to create post request.");
                    request.onFailure("Failed to create post request.", e);
                    return null;
                }

                Response response;

                try {

                    response = client.newCall(postRequest).execute();
                } catch (Exception e) {
                    TapForTapLog.e(TAG, "Failed to execute post request.");
                    request.onFailure("Failed to execute post request.", e);
                    return null;
                }

                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Log.i(TAG + " Response", json.toString());
                    // A reply without a "status" key throws JSONException, which is reported below
                    // as a read failure. A "fail" status is reported with a null throwable.
                    if (json.getString("status").equals("fail")) {
                        TapForTapLog.e(TAG, "Failed to request ad. Server returned status:fail.");
                        request.onFailure("Failed to request ad.", null);
                    } else {
                        if (json.has("assets")) {
                            // If "assets" is present but "asset_version" is missing, getString
                            // throws and the whole reply is reported as a failure, so onSuccess is
                            // not called.
                            AssetManager.writeAssets(json.getString("asset_version"), json.getJSONObject("assets"));
                        }
                        request.onSuccess(json);
                    }
                } catch (Exception e) {
                    TapForTapLog.e(TAG, "Failed to read response.", e);
                    request.onFailure("Failed to read response.", e);
                }
            }
        }
        return null;
    }

    private Request getPostRequest(ApiRequest request) throws JSONException, UnsupportedEncodingException {
        JSONObject payload = createJSONPayload(request);
        // The request adds its own fields after the shared ones, so any key it puts with the same
        // name replaces the shared value.
        request.addTo(payload);

        RequestBody body = RequestBody.create(JSON, payload.toString());

        Request postRequest = new Request.Builder().url(request.getPath()).headers(getHeaders()).post(body).build();

        Log.i(TAG + " Method",postRequest.method());
        Log.i(TAG + " URL",postRequest.urlString());
        // the API key is left out of the logged body
        JSONObject loggedPayload = new JSONObject(payload.toString());
        loggedPayload.remove("api_key");
        Log.i(TAG + " Body", loggedPayload.toString());
        return postRequest;
    }

    private JSONObject createJSONPayload(ApiRequest request) throws JSONException {
        JSONObject json = new JSONObject();

        if (TapForTap.isInTestMode()){
            json.put("test", true);
        }

        json.put("format", "json");
        json.put("platform_id", "android");
        json.put("api_key", TapForTap.getApiKey());
        json.put("sdk_version", TapForTap.getVersion());
        json.put("plugin", TapForTap.PLUGIN);
        json.put("plugin_version", TapForTap.PLUGIN_VERSION);
        json.put("bundle_id", IdInfo.getPackageName());
        // An unreadable asset version is sent as an empty string, so the request still goes ahead.
        try {
            json.put("asset_version", AssetManager.getVersion());
        } catch (IOException e) {
            json.put("asset_version", "");
        }
        json.put("orientation", DeviceInfo.getOrientation());

        FormatsInfo.addTo(json);

        JSONObject deviceJSON = new JSONObject();
        IdInfo.addTo(deviceJSON);
        DeviceInfo.addTo(deviceJSON);
        UserInfo.addTo(deviceJSON);

        json.put("device", deviceJSON);

        // Values that are neither Integer nor String (a Double or Boolean, say) are dropped. These
        // params are put after the standard fields, so one named "format" would replace that
        // field. The banner's container_width and container_height are Integers and are sent.
        if (request instanceof  AdRequest)
        {
            HashMap<String,Object> params = ((AdRequest) request).getParams();
            for (String key : params.keySet())
            {
                if (params.get(key) instanceof Integer || params.get(key) instanceof String)
                {
                    json.put(key, params.get(key));
                }
            }
        }

        return json;
    }

    private Headers getHeaders() {
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add("X-TFT-API-Key", TapForTap.getApiKey());
        headerBuilder.add("X-TFT-Bundle", IdInfo.getPackageName());
        headerBuilder.add("X-TFT-Platform-Id", "android");
        headerBuilder.add("X-TFT-SDK", TapForTap.getVersion());
        // The plugin headers are added only when PLUGIN is non-null and is not "android".
        if(TapForTap.PLUGIN != null && !TapForTap.PLUGIN.equals("android")){
            headerBuilder.add("X-TFT-Plugin", TapForTap.PLUGIN);
            headerBuilder.add("X-TFT-Plugin-Version", TapForTap.PLUGIN_VERSION);
        }

        try {
            headerBuilder.add("X-TFT-Asset-Version", AssetManager.getVersion());
        } catch (IOException e) {
            headerBuilder.add("X-TFT-Asset-Version", "");
        }

        return headerBuilder.build();
    }
}
