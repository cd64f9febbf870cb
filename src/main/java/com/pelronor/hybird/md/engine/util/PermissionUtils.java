/*
 * Checks and requests Android runtime permissions. setPermiss only reports which permissions are
 * still missing. requestPermissions asks for them and keeps the request code and listener in
 * static fields, and the Activity must forward its onRequestPermissionsResult here so the listener
 * learns the outcome. Only one request can be pending, because a new request overwrites the stored
 * code and listener.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限的检查与申请
 */
public class PermissionUtils {
    /**
     * -1 until the first request; results carrying any other code are ignored.
     */
    private static int mRequestCode = -1;
    private static OnPermissionListener mOnPermissionListener;

    public interface OnPermissionListener {

        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    public interface PermissCheckCallback {

        void onFail();

        void onSuccess(String[] needRequestPermissions);

        void noNeedPermis();
    }

    /**
     * 检查权限：都已授予时 noNeedPermis，否则把未授予的交给 onSuccess 去申请
     */
    public static void setPermiss(Context context, String[] permissions, OnPermissionListener listener, PermissCheckCallback callback) {
        // A null context or permission array reports onFail; callback itself must be non-null.
        if (context == null || permissions == null) {
            callback.onFail();
            return;
        }
        List<String> deniedPermissions = getDeniedPermissions(context, permissions);
        if (deniedPermissions.isEmpty()) {
            callback.noNeedPermis();
        } else {
            callback.onSuccess(deniedPermissions.toArray(new String[deniedPermissions.size()]));
        }
    }

    /**
     * 申请未授予的权限，结果由 onRequestPermissionsResult 交给 listener
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions, OnPermissionListener listener, String rationale) {
        // Stored before checking, so even an immediate grant leaves this listener registered for a
        // later matching result.
        mRequestCode = requestCode;
        mOnPermissionListener = listener;
        List<String> deniedPermissions = getDeniedPermissions(context, permissions);
        if (deniedPermissions.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            // context must be an Activity here; only the still-missing permissions are requested.
            ActivityCompat.requestPermissions((Activity) context, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (mOnPermissionListener == null || requestCode != mRequestCode) {
            return;
        }
        List<String> denied = new ArrayList<String>();
        // grantResults is read at the same index as permissions, so both arrays must have equal
        // length.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        OnPermissionListener listener = mOnPermissionListener;
        // Cleared before the call, so the listener can start a new request without its new
        // registration being wiped afterwards.
        mOnPermissionListener = null;
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[denied.size()]));
        }
    }

    public static void setmOnPermissionListener(OnPermissionListener listener) {
        mOnPermissionListener = listener;
    }

    private static List<String> getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
