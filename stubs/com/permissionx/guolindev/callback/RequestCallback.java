/*
 * allGranted equals an empty deniedList.
 */
package com.permissionx.guolindev.callback;

import java.util.List;

/**
 * Stand-in for PermissionX's RequestCallback (see PermissionX in this folder).
 */
public interface RequestCallback {

    void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
}
