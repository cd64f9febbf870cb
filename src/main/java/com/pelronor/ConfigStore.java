/*
 * Wraps the private "MDConfig" preferences file for boolean settings. apply updates the in-memory
 * values at once and writes to disk in the background, so a following get already sees the new
 * value.
 */
package com.pelronor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用自身的配置项，如是否已同意隐私政策
 */
public class ConfigStore {
    private final SharedPreferences preferences;

    public ConfigStore(Context context) {
        preferences = context.getSharedPreferences("MDConfig", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
