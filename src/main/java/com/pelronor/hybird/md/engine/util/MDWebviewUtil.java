/*
 * Shares WebView cookies through a JSON map kept in PrefsStore under "MDCookie" and mirrored in
 * the static MDConstants.cookieMap. synCookies runs only when the app config's shareCookie setting
 * is on. It clears session cookies, then writes every stored pair, plus Domain and Path
 * attributes, into the platform CookieManager for a URL. saveCookie runs only when cacheCookie is
 * on. It reads the CookieManager's cookies for a URL, merges them into the in-memory map and
 * writes the whole map back as JSON. getCookieMap is the read side: it returns the stored pairs
 * and also loads them into MDConstants.cookieMap.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelronor.PrefsStore;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;

import java.util.HashMap;
import java.util.Map;

public class MDWebviewUtil {
    /**
     * 同步共享Cookies
     * @param context 上下文
     * @param url 接口URL
     */
    public static void synCookies(Context context, String url) {
        // Returns without touching any cookie when the config, its appSetting or the shareCookie
        // flag is missing or false.
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(context);
        if (url.startsWith("https://")) {

        } else if (url.startsWith("http://")) {

        }
        if (configInfo != null && configInfo.appSetting != null) {
            if (!configInfo.appSetting.shareCookie) {
                return;
            }
        } else {
            return;
        }
        // Below Lollipop, a CookieSyncManager instance must exist before CookieManager is used,
        // and syncing goes through it at the end; newer versions call flush instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        // THIS LINES ADDS THE COOKIES THAT WERE STORED ON SHARED PREFERENCES
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session cookies are cleared before the stored ones are set. If nothing is stored, the
        // method ends with them cleared and nothing added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookie();
        } else {
            cookieManager.removeSessionCookies(null);
        }
        Map<String, String> cookieMap = getCookieMap(context);
        if (cookieMap == null) return;

        if (cookieMap.size() > 0) {
            // Each pair is set as its own "key=value" string against the given URL.
            for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
                cookieManager.setCookie(url, entry.getKey() + "=" + entry.getValue());
            }

            String domain = "Domain=" + getDomain(url);
            String path = "Path=/";
            cookieManager.setCookie(url, domain);
            cookieManager.setCookie(url, path);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                cookieManager.flush();
            }
        }
    }

    private static String getDomain(String url) {
        url = url.replace("http://", "").replace("https://", "");
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf('/'));
        }
        return url;
    }

    /**
     * Returns a new map, empty when nothing is stored. As a side effect, the stored pairs are also
     * added to MDConstants.cookieMap, overwriting same-named entries there.
     */
    public static Map<String, String> getCookieMap(Context context) {
        Map<String, String> map = new HashMap<>();
        String jsonCookie = PrefsStore.getInstance(context).get("MDCookie");
        if (!MDTextUtil.isEmpty(jsonCookie)) {
            Map temp = MDJsonUtil.jsonToMap(jsonCookie);
            map.putAll(temp);
            if (temp != null && temp.size() > 0) {
                MDConstants.cookieMap.putAll(temp);
            }
        }
        return map;
    }

    /**
     * Persists the cookies the WebView holds for url, provided the config's cacheCookie flag is
     * set.
     */
    private void saveCookie(Context context, String url) {
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(context);
        if (url.startsWith("https://")) {

        } else if (url.startsWith("http://")) {

        }
        if (configInfo != null && configInfo.appSetting != null) {
            if (!configInfo.appSetting.cacheCookie) {
                return;
            }
        } else {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        if (!MDTextUtil.isEmpty(cookie)) {
            Map<String, String> cookieMap = new HashMap<>();
            // Splits the "k=v; k2=v2" header on ";"; keys are trimmed of the space after ";".
            String[] cookies = cookie.split(";");
            for (int i = 0; i < cookies.length; i++) {
                int index = cookies[i].indexOf("=");
                if (index != -1) {
                    // Only the first "=" splits a piece, so "b=x=y" stores key "b" with value
                    // "x=y". The value is not trimmed, and pieces without "=" are dropped.
                    cookieMap.put(cookies[i].substring(0, index).trim(), cookies[i].substring(index + 1));
                }
            }
            if (cookieMap != null && cookieMap.size() > 0) {
                Map<String, String> temp = new HashMap<>();
                String jsonCookie = PrefsStore.getInstance(context).get("MDCookie");
                if (!MDTextUtil.isEmpty(jsonCookie)) {
                    // Stored JSON is loaded into MDConstants.cookieMap only while that map is
                    // empty, and before the new cookies are added, so fresh values override stored
                    // ones with the same key.
                    if (MDConstants.cookieMap != null && MDConstants.cookieMap.size() > 0) {

                    } else {
                        temp.putAll(MDJsonUtil.jsonToMap(jsonCookie));
                        if (temp != null && temp.size() > 0) {
                            MDConstants.cookieMap.putAll(temp);
                        }
                    }
                }
                MDConstants.cookieMap.putAll(cookieMap);
            }
            // The whole in-memory map, including pairs that came from other URLs, is written back
            // as the stored JSON; this also runs when no pair was parsed.
            String json = MDJsonUtil.toJson(MDConstants.cookieMap);
            PrefsStore.getInstance(context).put("MDCookie", json);
        }
    }
}
