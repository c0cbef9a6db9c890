/*
 * A lazily created singleton wraps one Gson instance and offers checks on JSON responses.
 * json2List reads the "data" member with org.json, reparses its text with Gson as an array, and
 * maps each element to the given class. hasStatus and judgeProtocolOk only inspect the "status"
 * member. All three catch JSONException and fall back to null or false rather than throwing.
 */
package com.pd.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtils {

    private static GsonUtils mInstance;
    private Gson mGson;

    private GsonUtils() {
        mGson = new Gson();
    }

    public static GsonUtils getInstance() {
        if (null != mInstance) {
            return mInstance;
        } else {
            mInstance = new GsonUtils();
            return mInstance;
        }
    }

    public <T> List<T> json2List(String json, Class<T> cls) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // With no "data" key, or with malformed JSON, the method returns null rather than an
            // empty list, so callers must check for null.
            if (jsonObj.has("data")) {
                String dataText = jsonObj.getString("data");
                List<T> result = new ArrayList<T>();
                // getAsJsonArray throws Gson's IllegalStateException when "data" is not an array.
                // The JSONException handler below does not catch it.
                JsonArray jsonObjectList = new JsonParser().parse(dataText).getAsJsonArray();
                for (JsonElement jsonElement : jsonObjectList) {
                    T fromJson = mGson.fromJson(jsonElement, cls);
                    result.add(fromJson);
                }
                return result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasStatus(String json) {
        boolean flag = false;
        try {
            JSONObject jsonObj = new JSONObject(json);
            if (jsonObj.has("status")) {
                flag = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public boolean judgeProtocolOk(String json) {
        boolean flag = false;
        try {
            JSONObject jsonObj = new JSONObject(json);
            if (jsonObj.has("status")) {
                String value = jsonObj.getString("status");
                // getString turns a numeric status into text. So {"status":111} and
                // {"status":"111"} both give true, while {"status":"110"} gives false.
                flag = value.equals("111");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return flag;
    }
}
