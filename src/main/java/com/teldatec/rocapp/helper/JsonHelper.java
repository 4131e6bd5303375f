package com.teldatec.rocapp.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * An empty or malformed string gives an empty object, so reading a key from it fails like a
     * missing key.
     */
    public JSONObject parseJsonString(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }
}
