/*
 * Keeps the class name of the last paused activity in one shared, eagerly created instance. A
 * resume logs that name and clears it, so only one pending pause is remembered and a second pause
 * overwrites the first.
 */
package com.pelronor;

import android.app.Activity;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

/**
 * 记录启动页是否被暂停（被其他界面遮住）
 */
public class ActivityMonitor {
    private static final ActivityMonitor instance = new ActivityMonitor();
    private String pausedActivity;

    public static ActivityMonitor getInstance() {
        return instance;
    }

    public void onActivityPause(Activity activity) {
        pausedActivity = activity.getClass().getName();
        MDModlueUtil.log("暂停：" + pausedActivity);
    }

    public void onActivityResume() {
        if (pausedActivity != null) {
            MDModlueUtil.log("恢复：" + pausedActivity);
        }
        pausedActivity = null;
    }
}
