/*
 * Translates a permission group name sent by the page into Android permission strings, keeping
 * only those the app's manifest requests. The mapping table is fixed when the single shared
 * instance is built. getPermissions intersects the table with the package's requested permissions
 * on every call.
 */
package com.pelronor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面的权限类型 → Android 权限
 */
public class ApiPermissionMapper {
    private static final ApiPermissionMapper instance = new ApiPermissionMapper();

    /**
     * Keys are matched exactly, so "camera" in lower case is unsupported and yields null.
     */
    private final Map<String, String[]> typeMap = new HashMap<String, String[]>();

    private ApiPermissionMapper() {
        typeMap.put("CAMERA", new String[]{Manifest.permission.CAMERA});
        typeMap.put("CONTACTS", new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
        typeMap.put("LOCATION", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        typeMap.put("MICROPHONE", new String[]{Manifest.permission.RECORD_AUDIO});
        typeMap.put("STORAGE", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        typeMap.put("PHONE", new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE});
        typeMap.put("SMS", new String[]{Manifest.permission.SEND_SMS});
    }

    public static ApiPermissionMapper getInstance() {
        return instance;
    }

    /**
     * 类型对应的、应用清单中声明了的权限（打包平台未勾选的不在清单中，结果可能为空）；
     * 不支持的类型返回null
     */
    public String[] getPermissions(String type, Context context) {
        String[] permissions = typeMap.get(type);
        if (permissions == null) {
            return null;
        }
        List<String> declared;
        try {
            // GET_PERMISSIONS fills requestedPermissions. It stays null when the manifest requests
            // nothing, which is handled as an empty list.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            declared = info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            declared = new ArrayList<String>();
        }
        List<String> result = new ArrayList<String>();
        // Keeps the table's order. For LOCATION with only the coarse permission declared, the
        // result is [ACCESS_COARSE_LOCATION]; with neither declared, it is an empty array.
        for (String permission : permissions) {
            if (declared.contains(permission)) {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }
}
