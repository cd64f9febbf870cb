package com.pelronor.hybird.md.engine.util;

import android.text.TextUtils;

import com.pelronor.AppPath;
import com.pelronor.hybird.md.engine.context.MDApplication;

public class MDWebPathUtil {
    public static final String URL_FILE_PATH_SECUREME = "file://";
    public static final String URL_CACHE_SECUREME = "cache://";
    public static final String URL_FILE_SECUREME = "fs://";
    public static final String URL_WIDGET_SECUREME = "wgt://";
    public static final String URL_BATH_PATH = "file:///android_asset/";
    public static final String URL_STORAGE_PATH = "file:///storage/";
    public static final String URL_SECUREME_INDEX = "://";
    public static String URL_PATH_WIDGET = URL_BATH_PATH + "widget/";
    private static String URL_HTML_PATH_SD;
    private static String URL_HTML_PATH_REALSE;
    public static final String WIDGETNAME = "widget";

    /**
     * 获取绝对路径
     * @param path 相对路径
     * @param url 当前页面url
     * @return 绝对路径
     */
    public static String getUrlNativePath(String path, String url) {
        // Each base URL is built only while its cache field is empty, so the lookup and the
        // matching URL_PATH_WIDGET rewrite happen once per mode rather than on every call.
        if (MDConstants.ISAPPLOADER && MDTextUtil.isEmpty(URL_HTML_PATH_SD)) {
            URL_HTML_PATH_SD = "file://" + AppPath.getBasePath() + "/";
            URL_PATH_WIDGET = URL_HTML_PATH_SD;
        } else if (MDConstants.PATH_REALSE && TextUtils.isEmpty(URL_HTML_PATH_REALSE)) {
            URL_HTML_PATH_REALSE = "file://" + MDFileUtil.getRealseWidgetPath(MDApplication.getInstance().getApplicationContext()) + "/";
            URL_PATH_WIDGET = URL_HTML_PATH_REALSE;
        }
        if (!MDTextUtil.isEmpty(url)) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        boolean https = path != null && path.startsWith("https://");
        // An empty or null path yields null. http and https links are returned unchanged.
        if (TextUtils.isEmpty(path)) return null;
        if (path.startsWith("wgt://")) {
            return URL_PATH_WIDGET +  path.substring("wgt://".length());
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        } else {
            // 处理相对路径跳到更深一层的情况
            if (!MDTextUtil.isEmpty(url)) {
                if (path.startsWith("../")) {
                    String temp = path;
                    while (temp.startsWith("../") && url.contains("/")) {
                        temp = temp.substring(3);
                        url = url.substring(0, url.lastIndexOf("/"));
                    }
                    return url + "/" + temp;
                } else if (path.startsWith("./")) {
                    return url + path.substring(1);
                } else {
                    return url + "/" + path;
                }
            } else {
                // Without a page URL, a relative path is resolved against the widget base.
                return URL_PATH_WIDGET +  path;
            }
        }
    }

    public static String getFsPath(String urlPath) {
        if (urlPath.startsWith(URL_FILE_SECUREME)) return urlPath.substring(URL_FILE_SECUREME.length(),
                urlPath.length());
        return null;
    }

    public static String getCachePath(String urlPath) {
        if (urlPath.startsWith(URL_CACHE_SECUREME)) return urlPath.substring(URL_CACHE_SECUREME.length(),
                urlPath.length());
        return null;
    }

    public static String getWgtPath(String urlPath) {
        if (urlPath.startsWith(URL_WIDGET_SECUREME)) {
            String relativePath = urlPath.substring(URL_WIDGET_SECUREME.length(), urlPath.length());
            if (MDConstants.PATH_MODULE) {
                return relativePath;
            } else if (MDConstants.PATH_REALSE) {
                return MDFileUtil.getRealseWidgetPath(MDApplication.getContext()).toString() + "/" + relativePath;
            } else if (MDConstants.PATH_LOADER) {
                return MDFileUtil.getAppLoaderWidgetPath(MDApplication.getContext()).toString() + "/" + relativePath;
            }
        }
        return null;
    }

    public static String getRemoveSecuremeWgtPath(String urlPath) {
        if (MDConstants.PATH_MODULE) {
            return urlPath;
        } else if (MDConstants.PATH_REALSE) {
            return MDFileUtil.getRealseWidgetPath() + urlPath;
        } else if (MDConstants.PATH_LOADER) {
            return MDFileUtil.getAppLoaderWidgetPath() + urlPath;
        }
        return null;
    }

    public static String getFileSecuremePath(String urlPath) {
        if (urlPath.startsWith(URL_BATH_PATH + WIDGETNAME + "/")) {
            String relativePath = urlPath.substring((URL_BATH_PATH + WIDGETNAME + "/").length(), urlPath.length());
            if (MDConstants.PATH_MODULE) {
                return relativePath;
            } else if (MDConstants.PATH_REALSE) {
                return MDFileUtil.getRealseWidgetPath() + relativePath;
            } else if (MDConstants.PATH_LOADER) {
                return MDFileUtil.getAppLoaderWidgetPath() + relativePath;
            }
        } else if (urlPath.startsWith(URL_STORAGE_PATH)) {
            return urlPath.substring(URL_FILE_PATH_SECUREME.length() - 1, urlPath.length());
        }
        return "";
    }
}
