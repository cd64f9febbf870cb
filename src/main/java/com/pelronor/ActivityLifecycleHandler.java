/*
 * Counts activities that are between onStart and onStop to tell when the whole app moves to the
 * foreground or the background. It also forwards stop and destroy events to a second listener.
 * Register an instance as the application's activity lifecycle callbacks. The two setListener
 * overloads fill two separate slots, and each kind of event is delivered only when its slot is
 * non-null.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;

/**
 * 统计可见的 Activity：应用从后台回到前台、从前台进入后台时通知 ForegroundListener
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities that have started and not yet stopped; 0 means no part of the app is
     * visible.
     */
    private int startedCount;
    private ForegroundListener foregroundListener;
    private ActivityLifecycleListener lifecycleListener;

    public interface ForegroundListener {

        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }

    public void setListener(ForegroundListener listener) {
        this.foregroundListener = listener;
    }

    public void setListener(ActivityLifecycleListener listener) {
        this.lifecycleListener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When A starts B, B's onStart runs before A's onStop, so the count goes 1→2→1 and no
        // background event fires. Only the step from 0 to 1 reports foreground.
        startedCount++;
        if (startedCount == 1 && foregroundListener != null) {
            foregroundListener.onForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the step down to 0 reports background; the stop event itself goes to the lifecycle
        // listener every time.
        startedCount--;
        if (startedCount == 0 && foregroundListener != null) {
            foregroundListener.onBackground(activity);
        }
        if (lifecycleListener != null) {
            lifecycleListener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (lifecycleListener != null) {
            lifecycleListener.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
