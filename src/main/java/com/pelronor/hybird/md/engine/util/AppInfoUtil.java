/*
 * Static reads of this app's package data: target SDK, signing certificate digest and manifest
 * meta-data.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pelronor.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 应用信息：目标版本、签名、清单中的 meta-data
 */
public class AppInfoUtil {
    /**
     * Shared cache for the target SDK, filled on first use.
     */
    private static Integer targetSdkVersion;

    /**
     * 目标版本是否为 Android 11（30）及以上，结果缓存到 clearTargetVersion 为止
     */
    public static boolean isTargetOverOrThirty(Context context) {
        if (targetSdkVersion == null) {
            // Read once; later calls reuse it until clearTargetVersion sets it back to null.
            targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        }
        // Build.VERSION_CODES.R is 30, so targets of 29 and lower return false.
        return targetSdkVersion >= Build.VERSION_CODES.R;
    }

    public static void clearTargetVersion(Context context) {
        // The context argument is not used; only the cache is reset.
        targetSdkVersion = null;
    }

    /**
     * 应用签名证书的 MD5（十六进制小写），取不到时为null
     */
    public static String getSignMD5(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            // Only the first signature is hashed, and any lookup or digest failure yields null.
            return HexUtil.toHex(MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * 清单 application 中名为 key 的 meta-data，没有时为null
     */
    public static String getMdKey(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // String.valueOf turns non-string values into text, so integer meta-data 42 comes back
            // as "42".
            return metaData == null || metaData.get(key) == null ? null : String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
