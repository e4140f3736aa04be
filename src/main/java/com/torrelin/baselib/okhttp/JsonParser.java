package com.torrelin.baselib.okhttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads ints out of JSON answers.
 */
public class JsonParser {

    /**
     * The int under key, or -1 when the key is absent or the text is not a JSON object.
     */
    public static int getIntValue(String json, String key) {
        try {
            JSONObject object = JSON.parseObject(json);
            if (object == null || !object.containsKey(key)) {
                return -1;
            }
            return object.getIntValue(key);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The Wi-Fi camera's "result" field (0 = success, -1 when absent).
     */
    public static int getResultCode(String json) {
        return getIntValue(json, "result");
    }
}
