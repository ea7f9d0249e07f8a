package com.tapfortap.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creative formats this SDK can show, sent with every request.
 */
class FormatsInfo {
    /**
     * Sent as strings in the "formats" array, in this order.
     */
    private static final String[] FORMATS = {"image", "html", "file_url", "mraid"};

    static void addTo(JSONObject json) throws JSONException {
        JSONArray formats = new JSONArray();
        for (String format : FORMATS) {
            formats.put(format);
        }
        json.put("formats", formats);
    }
}
