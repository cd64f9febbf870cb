/*
 * Shares one Gson instance, which can be used from several threads.
 */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Gson 单例
 */
public class MDGsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getInstance() {
        return gson;
    }

    /**
     * 将JSON对象文本转为键值表，非字符串的值保留其JSON文本
     */
    public static HashMap<String, String> jsonToMap(String json) {
        // Delegates to the fastjson version, so this map is built by fastjson, not Gson.
        return MDJsonUtil.jsonToMap(json);
    }
}
