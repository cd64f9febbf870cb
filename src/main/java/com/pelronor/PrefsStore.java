/*
 * Wraps one private SharedPreferences file named MDPrefs, opened on the application context so any
 * Context can be passed without keeping an activity. getInstance builds a new wrapper on every
 * call, but all wrappers read and write the same file. Writes use apply, so they return before the
 * data reaches disk. get returns null for a key that was never stored.
 */
package com.pelronor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 页面的偏好设置（setPrefs / getPrefs）、cookie 与已安装 widget 的应用版本
 */
public class PrefsStore {
    public static final String KEY_APP_VERSION = "MDAppVersion";
    private final SharedPreferences preferences;

    private PrefsStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("MDPrefs", Context.MODE_PRIVATE);
    }

    public static PrefsStore getInstance(Context context) {
        return new PrefsStore(context);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    public void saveAppVersion(String version) {
        put(KEY_APP_VERSION, version);
    }
}
