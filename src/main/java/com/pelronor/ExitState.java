/*
 * Holds shared exit flags and a small logging helper that maps a numeric level to the matching
 * android.util.Log call. The two exit flags are volatile, so a write on one thread is visible to
 * readers on other threads.
 */
package com.pelronor;

import android.util.Log;

/**
 * 应用退出状态与日志记录
 */
public class ExitState {
    public static volatile boolean isExiting;
    public static volatile boolean isSecurityExit;
    public static boolean jsExceptionDailogEnable;

    /**
     * level: 0 error, 1 info, 2 warn, other debug
     */
    public static void log(String tag, int level, String msg, int code) {
        // A null or empty tag falls back to "MDEngine". Code 0 logs msg alone, with null becoming
        // "null"; otherwise code 404 with msg "x" logs "404: x".
        String logTag = tag == null || tag.length() == 0 ? "MDEngine" : tag;
        String message = code == 0 ? String.valueOf(msg) : code + ": " + msg;
        if (level == 0) {
            Log.e(logTag, message);
        } else if (level == 1) {
            Log.i(logTag, message);
        } else if (level == 2) {
            Log.w(logTag, message);
        } else {
            Log.d(logTag, message);
        }
    }

    public static void report(String tag, int level, String msg, int code) {
        log(tag, level, msg, code);
    }

    public static void record(String tag, int level, String msg, int code) {
        log(tag, level, msg, code);
    }
}
