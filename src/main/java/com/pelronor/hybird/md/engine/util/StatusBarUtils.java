/*
 * Switches status bar icons between dark and light by toggling SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on
 * the window's decor view. Only type TYPE_ANDROID_M has any effect. The single-argument light call
 * checks the API level itself and reports which type it applied.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * 状态栏样式：浅色模式（深色图标文字）与深色模式（浅色图标文字）
 */
public class StatusBarUtils {

    /**
     * 系统支持设置状态栏图标颜色（Android 6.0 起）
     */
    public static final int TYPE_ANDROID_M = 1;

    /**
     * 设为浅色模式
     *
     * @return 系统支持时为 TYPE_ANDROID_M，否则为 0
     */
    public static int StatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        StatusBarLightMode(activity, TYPE_ANDROID_M);
        return TYPE_ANDROID_M;
    }

    public static void StatusBarLightMode(Activity activity, int type) {
        setLightStatusBar(activity, type, true);
    }

    public static void StatusBarDarkMode(Activity activity, int type) {
        setLightStatusBar(activity, type, false);
    }

    /**
     * Other visibility bits are kept: with a fullscreen layout bit already set, light mode adds
     * the light bit and dark mode clears only that bit, leaving the fullscreen bit.
     */
    private static void setLightStatusBar(Activity activity, int type, boolean light) {
        if (type != TYPE_ANDROID_M) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
