/*
 * Receives only the stopped and destroyed events of an Activity.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;

/**
 * 关注 Activity 停止与销毁的监听
 */
public interface ActivityLifecycleListener {

    void onActivityDestroyed(Activity activity);

    void onActivityStopped(Activity activity);
}
