/*
 * The positive button only opens the app's settings page; the permissions argument is ignored and
 * nothing is rechecked afterwards.
 */
package com.permissionx.guolindev.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * Stand-in for PermissionX's ForwardScope (see PermissionX in this folder): a dialog that sends the user to the
 * app's settings page for permissions denied for good.
 */
public class ForwardScope {
    private final Activity activity;

    public ForwardScope(Activity activity) {
        this.activity = activity;
    }

    public void showForwardToSettingsDialog(List<String> permissions, String message, String positiveText, String negativeText) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(negativeText, null)
                .show();
    }
}
