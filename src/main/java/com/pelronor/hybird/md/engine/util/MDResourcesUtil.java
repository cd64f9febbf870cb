/*
 * Resolves resource ids by name and type within the app package, using the application context.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * 按名字查找应用资源 id，没有时为0
 */
public class MDResourcesUtil {

    private static int getResID(String name, String type) {
        Context context = MDApplication.getContext();
        // getIdentifier returns 0 when no resource of that name and type exists, and that 0 is
        // passed on as is.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResAnimID(String name) {
        return getResID(name, "anim");
    }

    public static int getResStyleID(String name) {
        return getResID(name, "style");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResStringID(String name) {
        return getResID(name, "string");
    }
}
