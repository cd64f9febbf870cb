/*
 * Reports readiness only by whether config.json exists in the directory returned by
 * AppPath.getBasePath().
 */
package com.pelronor;

import java.io.File;

/**
 * 调试加载器模式下 widget 是否已同步
 */
public class LoaderUtil {

    public static boolean isConfigReady() {
        return new File(AppPath.getBasePath(), "config.json").exists();
    }
}
