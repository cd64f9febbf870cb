/*
 * Single-method callback invoked after the needed permission is granted.
 */
package com.pelronor.hybird.md.engine.bridge;

/**
 * 权限获得后继续执行
 */
public interface IPermission {

    void onPermissionGranted();
}
