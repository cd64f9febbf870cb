/*
 * Decides whether the widget bundle must be installed again. It checks that its config.json exists
 * on disk and that the stored app version matches the current one.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.PrefsStore;

import java.io.File;

/**
 * widget 是否需要（重新）安装：首次运行，或应用版本与安装 widget 时的不同
 */
public class MDUpdateUtil {

    public static boolean isNeedUpdateWidget(Context context) {
        if (!new File(MDFileUtil.getRealseWidgetPath(context), "config.json").exists()) {
            return true;
        }
        String installed = PrefsStore.getInstance(context).get(PrefsStore.KEY_APP_VERSION);
        // A missing stored version counts as a change, so an empty preference store also forces
        // reinstall.
        return installed == null || !installed.equals(MDNativeUtils.getAppVersionName(context));
    }
}
