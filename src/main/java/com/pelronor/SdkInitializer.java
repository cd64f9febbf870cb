/*
 * Restores saved permission state from MDSharedPreference into MDConstants at startup. A JSON
 * string array stored under apiPermiss is added to apiPermissSet, and a JSON object of string
 * pairs stored under apiPermissTime is merged into apiPermissSetTime. Empty entries are skipped.
 * New entries are added to the existing collections rather than replacing them, so times that
 * share a key are overwritten.
 */
package com.pelronor;

import android.app.Application;

import com.google.gson.reflect.TypeToken;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.util.Map;
import java.util.Set;

/**
 * 启动时恢复保存的状态：被拒绝的接口权限及其时间
 */
public class SdkInitializer {
    private static final SdkInitializer instance = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return instance;
    }

    public void init(Application application) {
        String apiPermiss = MDSharedPreference.getData(application, "apiPermiss");
        if (!MDTextUtil.isEmpty(apiPermiss)) {
            Set<String> set = MDGsonUtil.getInstance().fromJson(apiPermiss, new TypeToken<Set<String>>() {
            }.getType());
            MDConstants.apiPermissSet.addAll(set);
        }
        String apiPermissTime = MDSharedPreference.getData(application, "apiPermissTime");
        if (!MDTextUtil.isEmpty(apiPermissTime)) {
            Map<String, String> times = MDGsonUtil.getInstance().fromJson(apiPermissTime, new TypeToken<Map<String, String>>() {
            }.getType());
            MDConstants.apiPermissSetTime.putAll(times);
        }
    }
}
