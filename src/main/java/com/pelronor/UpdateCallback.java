/*
 * Receives the outcome of an update check and supplies the activity it needs.
 */
package com.pelronor;

import android.app.Activity;

/**
 * 版本检查的回调：code 为 0 表示提示了新版本，其他值表示没有新版本或检查失败
 */
public interface UpdateCallback {
    Activity getActivity();

    void onCheckResult(int code, String msg);

    void onCancel();
}
