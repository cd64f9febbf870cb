/*
 * Checks for a newer release by sending a GET for the status URL through NetworkClient and parsing
 * the reply into MDAppVersion. An AppUpdater built with that same URL decides whether the version
 * counts as newer, and it can show its update dialog. Each outcome is reported through
 * onCheckResult: 0 with the server message, NO_UPDATE with an empty message, or CHECK_FAILED with
 * the error text.
 */
package com.pelronor;

import android.app.Activity;

import com.pelronor.hybird.md.engine.entity.MDAppVersion;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;

import java.util.Map;

/**
 * 正式版的版本检查：请求状态地址，有新版本时弹出 AppUpdater 的更新对话框
 */
public class RequestDelegate {
    /** 没有新版本 */
    public static final int NO_UPDATE = 1;
    /** 请求失败（未得到响应时状态码为 0，不能直接当作结果） */
    public static final int CHECK_FAILED = -1;

    /**
     * @param callback   检查结果：0 已提示新版本，NO_UPDATE 没有新版本，CHECK_FAILED 请求失败
     * @param showDialog 有新版本时是否弹出更新对话框
     * @param statusUrl  状态地址（AppUpdater 的 appKey）
     * @param headers    请求头
     */
    public void checkUpdate(final UpdateCallback callback, final boolean showDialog, final String statusUrl,
                            Map<String, String> headers) {
        NetworkClient.getInstance().get(statusUrl, headers, null, null, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> header, String response) {
                Activity activity = callback.getActivity();
                MDAppVersion appVersion = MDJsonUtil.fromJson(response, MDAppVersion.class);
                AppUpdater updater = new AppUpdater(activity, statusUrl);
                // A missing body, missing data, or a version that AppUpdater does not treat as
                // newer all count as no update. Because of this check, data.message is never read
                // from a null data below.
                if (appVersion == null || appVersion.data == null
                        || !updater.isUpdateAvailable(activity, appVersion)) {
                    callback.onCheckResult(NO_UPDATE, "");
                    return;
                }
                if (showDialog) {
                    updater.showUpdateDialog(activity, appVersion);
                }
                callback.onCheckResult(0, appVersion.data.message);
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                // errCode is dropped, so callers see only CHECK_FAILED and the message text.
                callback.onCheckResult(CHECK_FAILED, errMessage);
            }

            @Override
            public void onProgress(long bytesRead, long total) {
            }
        });
    }
}
