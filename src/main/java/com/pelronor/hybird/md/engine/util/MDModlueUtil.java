/*
 * Shared helpers for debug logging, turning page path schemes into real file paths, opening those
 * paths as streams and reading one section of config.json. getPathStream builds on
 * getRealFilePath. getThirdConfigInfo rereads config.json through MDConfigLoad.readConfig on each
 * call, bypassing its cache.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 模块公用工具：日志、页面路径转换、第三方配置
 */
public class MDModlueUtil {
    private static final String TAG = "MDModule";

    public static void log(String msg) {
        // String.valueOf lets a null message log as the text null.
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * fs:// 为应用存储目录，wgt:// 为widget目录，cache:// 为缓存目录，其余按原路径
     */
    public static String getRealFilePath(String path, Context context) {
        // Null or empty paths are returned unchanged.
        if (MDTextUtil.isEmpty(path)) {
            return path;
        }
        if (path.startsWith(MDWebPathUtil.URL_FILE_SECUREME)) {
            return MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(path);
        } else if (path.startsWith(MDWebPathUtil.URL_WIDGET_SECUREME)) {
            return MDWebPathUtil.getWgtPath(path);
        } else if (path.startsWith(MDWebPathUtil.URL_CACHE_SECUREME)) {
            return context.getCacheDir().getPath() + "/" + MDWebPathUtil.getCachePath(path);
        } else if (path.startsWith(MDWebPathUtil.URL_FILE_PATH_SECUREME)) {
            // This scheme is simply removed, and the rest is used as a local path.
            return path.substring(MDWebPathUtil.URL_FILE_PATH_SECUREME.length());
        }
        return path;
    }

    /**
     * 打开页面路径所指的文件，打开失败时为null
     */
    public static InputStream getPathStream(String path, Context context) {
        String realPath = getRealFilePath(path, context);
        if (MDTextUtil.isEmpty(realPath)) {
            return null;
        }
        try {
            // Removing the file scheme from the base url leaves the local prefix that marks
            // bundled files. Paths under that prefix are opened from assets with the prefix
            // dropped; all others are opened from the file system.
            String asset = MDWebPathUtil.URL_BATH_PATH.substring(MDWebPathUtil.URL_FILE_PATH_SECUREME.length());
            if (realPath.startsWith(asset)) {
                return context.getAssets().open(realPath.substring(asset.length()));
            }
            return new FileInputStream(new File(realPath));
        } catch (IOException e) {
            log("打开文件失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * config.json 中名为 name 的第三方配置，没有时为null
     */
    public static String getThirdConfigInfo(String name, Context context) {
        String text = MDConfigLoad.readConfig(context);
        if (MDTextUtil.isEmpty(text)) {
            return null;
        }
        try {
            // optJSONObject gives null when the key is missing or its value is not an object, so
            // both cases return null.
            JSONObject section = new JSONObject(text).optJSONObject(name);
            return section == null ? null : section.toString();
        } catch (Exception e) {
            log("读取第三方配置失败：" + e.getMessage());
            return null;
        }
    }
}
