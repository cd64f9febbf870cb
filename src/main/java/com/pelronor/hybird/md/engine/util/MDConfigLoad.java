/*
 * Loads config.json from one of three places depending on MDConstants flags, and caches the parsed
 * ConfigInfo in a static field guarded by the class lock. checkVersion clears the cache so the
 * next load rereads the file. readConfig is also called directly by other helpers, which bypasses
 * the cache.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.AppPath;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 widget 的 config.json
 */
public class MDConfigLoad {
    private static final String CONFIG_NAME = "config.json";
    /**
     * Stays null while reading or parsing yields nothing, so every call retries until a read
     * succeeds.
     */
    private static ConfigInfo configInfo;

    /**
     * 丢弃已读取的配置，下次按当前安装的widget重新读取
     */
    public static synchronized void checkVersion() {
        configInfo = null;
    }

    public static synchronized ConfigInfo loadConfigInfo(Context context) {
        if (configInfo == null) {
            String text = readConfig(context);
            if (!MDTextUtil.isEmpty(text)) {
                configInfo = MDGsonUtil.getInstance().fromJson(text, ConfigInfo.class);
            }
        }
        return configInfo;
    }

    /**
     * 当前模式下 widget 中 config.json 的文本，读取失败时为null
     */
    static String readConfig(Context context) {
        InputStream in = null;
        try {
            // Reads from assets when PATH_MODULE is set, otherwise from the loader base path when
            // ISAPPLOADER is set, otherwise from the installed widget folder.
            if (MDConstants.PATH_MODULE) {
                in = context.getAssets().open(MDWebPathUtil.WIDGETNAME + "/" + CONFIG_NAME);
            } else {
                File dir = MDConstants.ISAPPLOADER ? new File(AppPath.getBasePath()) : MDFileUtil.getRealseWidgetPath(context);
                in = new FileInputStream(new File(dir, CONFIG_NAME));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Bytes are decoded only after the whole file is read, so a UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            MDModlueUtil.log("读取config.json失败：" + e.getMessage());
            return null;
        } finally {
            // The stream is closed in every case, including a failed read.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
