/*
 * Thin wrappers over fastjson for parsing, serializing and flattening JSON objects.
 */
package com.pelronor.hybird.md.engine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * fastjson 工具
 */
public class MDJsonUtil {

    public static <T> T fromJson(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static HashMap<String, String> jsonToMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject object = JSON.parseObject(json);
        // A null parse result yields an empty map instead of null.
        if (object == null) {
            return map;
        }
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object value = entry.getValue();
            // Strings stay as they are, null stays null, and other values become JSON text:
            // {"a":"x","b":1,"c":{"d":2}} gives a=x, b=1 and c={"d":2}.
            map.put(entry.getKey(), value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value));
        }
        return map;
    }

    /**
     * 解析失败时返回null
     */
    public static JSONObject parseStrToJSONObj(String json) {
        // Any parse error, not only bad syntax, turns into null.
        try {
            return JSON.parseObject(json);
        } catch (Exception e) {
            return null;
        }
    }
}
