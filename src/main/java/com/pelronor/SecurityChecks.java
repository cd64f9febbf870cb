/*
 * Static probes of the runtime environment, each independent and returning true when the sign it
 * looks for is found. They read build properties, the file system, system services and class
 * loading. Nothing is cached, so every call tests the device again, and callers combine the
 * answers themselves.
 */
package com.pelronor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;

/**
 * 运行环境检测：root、调试、代理、Xposed、模拟器
 */
public class SecurityChecks {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    /**
     * 测试签名的系统或存在 su 即视为 root
     */
    public static boolean isRooted() {
        // Build.TAGS can be null, hence the guard. Any tag string that contains test-keys counts.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is tested, not whether the file can be executed.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有 Java 调试器连接
     */
    public static boolean isBeingTracedByJava() {
        return Debug.isDebuggerConnected();
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 当前网络是否设置了代理
     */
    public static boolean isWifiProxy(Context context) {
        String host;
        int port;
        // From API 23 the current default proxy comes from ConnectivityManager. Earlier versions
        // read the JVM properties http.proxyHost and http.proxyPort.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo proxy = cm.getDefaultProxy();
            host = proxy == null ? null : proxy.getHost();
            port = proxy == null ? -1 : proxy.getPort();
        } else {
            host = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            port = Integer.parseInt(portStr != null ? portStr : "-1");
        }
        // A host and a port are both required. For example, a non-empty host with port 8080 gives
        // true, while no proxy gives host null and port -1, which gives false.
        return !TextUtils.isEmpty(host) && port != -1;
    }

    /**
     * Xposed 框架的类能被系统类加载器加载即视为存在
     */
    public static boolean isXposedExist() {
        try {
            // The lookup goes through the system class loader, not the app's loader. Only
            // ClassNotFoundException is caught.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedHelpers");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 根据设备的构建信息与运营商名称判断是否为模拟器
     */
    public static boolean isEmulator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony service may be missing, so operatorName can be null. Calling
        // equalsIgnoreCase on the literal handles that case.
        String operatorName = tm == null ? null : tm.getNetworkOperatorName();
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "android".equalsIgnoreCase(operatorName);
    }
}
