/*
 * Static helpers that start other activities: the system installer for an apk file, another app or
 * a URI for the page, or this app's own launcher activity. openApp reports its outcome through the
 * module callback with the given callbackId; the other helpers return nothing or a boolean. They
 * add FLAG_ACTIVITY_NEW_TASK because the context passed in may not be an activity.
 */
package com.pelronor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用的安装、打开、检测与重启
 */
public class AppManager {

    /**
     * 安装apk，7.0 起通过 FileProvider 提供文件
     */
    public static void installApk(String path, Context context) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 打开应用：参数 {"appBundle": 包名} 启动该应用，或 {"uri": 地址} 打开地址；
     * 结果 {"status": true/false} 回调给页面
     */
    public static void openApp(String param, String winName, String callbackId, Context context, MDModule module) {
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String appBundle = map.get("appBundle");
        Intent intent;
        // A non-empty appBundle takes priority over uri.
        if (!MDTextUtil.isEmpty(appBundle)) {
            // Returns null for an app that is missing or has no launcher activity, which leaves
            // status false.
            intent = context.getPackageManager().getLaunchIntentForPackage(appBundle);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("uri")));
        }
        boolean status = false;
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                status = true;
            } catch (ActivityNotFoundException e) {
                // Only this exception is caught; status stays false and the callback still runs.
                MDModlueUtil.log("openApp: " + e.getMessage());
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", status);
        module.excuteCallback(callbackId, MDGsonUtil.getInstance().toJson(result), null);
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flag 0 asks for no extra data; the call only serves to see whether the package
            // lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 以新任务重新打开应用的启动页
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK together with CLEAR_TASK removes the current task's activities before the
        // launcher activity starts, so the app starts over.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
