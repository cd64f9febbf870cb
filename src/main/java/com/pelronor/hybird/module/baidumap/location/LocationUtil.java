/*
 * Wraps Android's LocationManager behind the LocationInterface callback. startLocation registers
 * one shared listener on the GPS and network providers. Each fix is wrapped in a BDLocation and
 * passed on unfiltered, so fixes from both providers arrive interleaved. stopLocation, and
 * onDestory through it, unregisters that listener from every provider in one call.
 */
package com.pelronor.hybird.module.baidumap.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.location.BDLocation;

/**
 * 用系统的 LocationManager 同时做 GPS 和网络定位，每次结果以 BDLocation 交给 LocationInterface
 */
public class LocationUtil {
    /**
     * Minimum time in milliseconds between updates from each provider. The distance argument is 0,
     * so movement never holds an update back.
     */
    private static final long MIN_TIME = 1000;

    private final LocationManager locationManager;
    private final LocationInterface locationInterface;

    /**
     * A single listener serves both providers, which is what lets one removeUpdates call stop them
     * all; status and enable or disable events are ignored.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationInterface.onReceive(new BDLocation(location));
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

    public LocationUtil(Context context, LocationInterface locationInterface) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationInterface = locationInterface;
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Only providers the device lists are requested. A listed provider that is currently
            // disabled is still registered.
            if (locationManager.getAllProviders().contains(provider)) {
                // Delivery on the main looper means onReceive always runs on the UI thread,
                // whichever thread called startLocation.
                locationManager.requestLocationUpdates(provider, MIN_TIME, 0, listener, Looper.getMainLooper());
            }
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(listener);
    }

    public void onDestory() {
        stopLocation();
    }
}
