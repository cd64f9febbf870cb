/*
 * Receives each location fix from LocationHelper, on the main thread, because updates are
 * requested on the main looper.
 */
package com.pelronor;

import android.location.Location;

/**
 * 定位结果回调
 */
public interface LocationCallback {
    void onLocationChanged(Location location);
}
