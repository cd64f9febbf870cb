/*
 * Returns the path of the debug loader's widget directory from MDFileUtil, resolved with the
 * application context.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.MDFileUtil;

/**
 * 调试加载器模式下 widget 的目录
 */
public class AppPath {

    public static String getBasePath() {
        return MDFileUtil.getAppLoaderWidgetPath(MDApplication.getContext()).getPath();
    }
}
