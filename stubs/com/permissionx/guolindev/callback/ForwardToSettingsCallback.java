/*
 * Called only for non-empty lists.
 */
package com.permissionx.guolindev.callback;

import com.permissionx.guolindev.request.ForwardScope;

import java.util.List;

/**
 * Stand-in for PermissionX's ForwardToSettingsCallback (see PermissionX in this folder).
 */
public interface ForwardToSettingsCallback {

    void onForwardToSettings(ForwardScope scope, List<String> deniedList);
}
