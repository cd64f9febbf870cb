/*
 * Static string storage in one private preferences file. Every call opens the file by the same
 * name, so all callers share the same data.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 引擎保存的数据：启动图列表、被拒绝的权限等
 */
public class MDSharedPreference {
    private static final String NAME = "MDSharedPreference";

    /**
     * The constructor keeps nothing; use the static methods.
     */
    public MDSharedPreference(Context context) {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, String value) {
        // apply writes to disk in the background, but a following getData already sees the new
        // value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getData(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void removeData(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
