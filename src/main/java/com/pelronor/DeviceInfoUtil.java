/*
 * Holds a TelephonyManager obtained from the application context once init runs. Calling getImsi
 * before init hits a null field, and without the phone state permission the system call throws
 * SecurityException.
 */
package com.pelronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 设备信息（需先 init，且已有读取手机状态权限）
 */
public class DeviceInfoUtil {
    private static TelephonyManager telephonyManager;

    public static void init(Context context) {
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The annotation only silences the lint check; it grants no permission.
     */
    @SuppressLint("MissingPermission")
    public static String getImsi() {
        return telephonyManager.getSubscriberId();
    }
}
