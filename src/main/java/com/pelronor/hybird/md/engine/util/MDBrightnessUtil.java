/*
 * Reads the system brightness setting and overrides brightness for one activity's window.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度
 */
public class MDBrightnessUtil {

    /**
     * 系统设置的屏幕亮度，0 到 255；读不到时为 255
     */
    public static float getScreenBrightness(Context context) {
        // The stored int is widened to float.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * 设置当前窗口的亮度，0 到 1
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        // The attributes are set back on the window because changing the params object alone does
        // not update it. The override affects only this window.
        activity.getWindow().setAttributes(params);
    }
}
