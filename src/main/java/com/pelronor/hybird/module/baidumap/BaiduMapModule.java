/*
 * Gates location behind coarse and fine location permissions and keeps one MapLocation in a field
 * that every method shares. startLocation builds a fresh instance from the current call's params,
 * while getLocation and getEncryptloc reuse whatever instance exists or create one on demand.
 */
package com.pelronor.hybird.module.baidumap;

import android.Manifest;
import android.content.Context;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.baidumap.methods.MapLocation;

/**
 * 页面按名调用的定位模块：把调用交给 MapLocation。startLocation 的参数（continueTimes、autoStop）
 * 和回调id 用于其后的每次定位结果；重新 startLocation 时先停掉上一次的定位
 */
public class BaiduMapModule extends MDModule {
    /**
     * Null until the first startLocation, getLocation or getEncryptloc; only startLocation
     * replaces an existing instance.
     */
    private MapLocation mapLocation;

    public BaiduMapModule(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    public void startLocation(final String param, final String callbackId) {
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The previous instance is destroyed before the field is overwritten; otherwise
                // the old run would be left without a reference and could not be stopped through
                // this module.
                if (mapLocation != null) {
                    mapLocation.onDestory();
                }
                mapLocation = new MapLocation(new MdModuleParams(param, callbackId, mdWebview), mContext);
                mapLocation.startLocation();
            }

            @Override
            public void onPermissionDenied(String[] permission) {
            }
        });
    }

    public void stopLocation(String param, String callbackId) {
        // If no instance exists yet there is nothing to stop and the call does nothing; param and
        // callbackId are not used.
        if (mapLocation != null) {
            mapLocation.stopLocation();
        }
    }

    /**
     * 回调最近一次定位结果；还没有定位过时回调 status false
     */
    public void getLocation(String param, String callbackId) {
        MdModuleParams moduleParams = new MdModuleParams(param, callbackId, mdWebview);
        getMapLocation(moduleParams).getLocation(moduleParams);
    }

    public void getEncryptloc(String param, String callbackId) {
        MdModuleParams moduleParams = new MdModuleParams(param, callbackId, mdWebview);
        getMapLocation(moduleParams).getEncryptloc(moduleParams);
    }

    /**
     * Creates an instance only when none exists. An existing instance keeps the params it was
     * built with, which is why callers also pass their own params to each call.
     */
    private MapLocation getMapLocation(MdModuleParams moduleParams) {
        if (mapLocation == null) {
            mapLocation = new MapLocation(moduleParams, mContext);
        }
        return mapLocation;
    }

    @Override
    public void clean() {
        // The field is released here after the base cleanup has run.
        super.clean();
        if (mapLocation != null) {
            mapLocation.onDestory();
        }
    }
}
