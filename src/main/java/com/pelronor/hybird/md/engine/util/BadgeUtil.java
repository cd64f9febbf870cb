/*
 * Publishes the app icon badge count through a broadcast.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.Intent;

/**
 * 应用图标上的角标数字
 */
public class BadgeUtil {

    /**
     * 以通用的角标广播告诉桌面启动器角标数，0 为清除
     */
    public static void setBadgeCount(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // The launcher activity's class name is sent along with the package name so the receiving
        // launcher can tell which icon to badge.
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
