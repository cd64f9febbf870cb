/*
 * Each request adds a headless support Fragment, which is removed when the result arrives; a
 * denied permission counts as denied for good when shouldShowRequestPermissionRationale returns
 * false.
 */
package com.permissionx.guolindev;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ForwardScope;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PermissionX library (com.guolindev.permissionx), whose served builds take only AndroidX
 * activities: a small replacement written from this project's calls, on the platform's permission calls.
 * The request runs through a headless support Fragment; permissions denied for good go to onForwardToSettings.
 */
public class PermissionX {

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static PermissionBuilder init(FragmentActivity activity) {
        return new PermissionBuilder(activity);
    }

    public static class PermissionBuilder {
        private final FragmentActivity activity;
        private String[] permissions = new String[0];
        private ForwardToSettingsCallback forwardToSettingsCallback;

        PermissionBuilder(FragmentActivity activity) {
            this.activity = activity;
        }

        public PermissionBuilder permissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionBuilder onForwardToSettings(ForwardToSettingsCallback callback) {
            this.forwardToSettingsCallback = callback;
            return this;
        }

        public void request(RequestCallback callback) {
            RequestFragment fragment = new RequestFragment();
            fragment.builder = this;
            fragment.callback = callback;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, "PermissionX").commitNowAllowingStateLoss();
            fragment.requestPermissions(permissions, 1);
        }
    }

    public static class RequestFragment extends Fragment {
        PermissionBuilder builder;
        RequestCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> granted = new ArrayList<String>();
            List<String> denied = new ArrayList<String>();
            List<String> deniedForGood = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        deniedForGood.add(permissions[i]);
                    }
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!deniedForGood.isEmpty() && builder.forwardToSettingsCallback != null) {
                builder.forwardToSettingsCallback.onForwardToSettings(new ForwardScope(builder.activity), deniedForGood);
            }
            // The result is reported at once, even while the settings dialog is open, whereas
            // PermissionX reports only after the user leaves that dialog.
            callback.onResult(denied.isEmpty(), granted, denied);
        }
    }
}
