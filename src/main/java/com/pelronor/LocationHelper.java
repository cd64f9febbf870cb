/*
 * Wraps LocationManager. start picks the best enabled provider for the configured accuracy and
 * requests updates on the main looper, and each fix goes to the callback. start reads the setters'
 * values once, so call the setters before it. With autoStop on, the listener unregisters itself
 * after the first fix; stop unregisters on demand.
 */
package com.pelronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelronor.hybird.md.engine.bridge.MDModule;

/**
 * 系统定位：每次定位结果交给 LocationCallback；autoStop 时取得第一次结果后即停止定位；
 * 没有可用的定位服务时向页面回调错误
 */
public class LocationHelper {
    /**
     * Minimum interval between updates, in milliseconds, passed to requestLocationUpdates.
     */
    private static final long MIN_TIME = 1000;

    private final LocationCallback callback;
    private boolean autoStop = true;
    /**
     * Defaults to 0, so updates are not filtered by distance.
     */
    private float minDistance;
    /**
     * NO_REQUIREMENT lets getBestProvider choose any enabled provider when setAccuracy is never
     * called.
     */
    private int accuracy = Criteria.NO_REQUIREMENT;
    private LocationManager locationManager;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationChanged(location);
            // The callback runs before stop, so the first fix is still delivered when updates end
            // after it.
            if (autoStop) {
                stop();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationHelper(LocationCallback callback) {
        this.callback = callback;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    /**
     * 位置变化刷新的最小距离（米）
     */
    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    /**
     * 定位精度：1 精确（Criteria.ACCURACY_FINE），2 粗略（Criteria.ACCURACY_COARSE）
     */
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    @SuppressLint("MissingPermission")
    public void start(Context context, MDModule module, String callbackId) {
        // Kept in a field so that stop, including the listener's autoStop call, removes the
        // listener from the same manager.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        // true limits the choice to enabled providers. null means none matches, and the page gets
        // the error through the module callback instead of a fix.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            module.excuteCallback(callbackId, null, "定位服务不可用");
            return;
        }
        locationManager.requestLocationUpdates(provider, MIN_TIME, minDistance, listener, Looper.getMainLooper());
    }

    public void stop() {
        // Covers a stop that comes before any start.
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
