/*
 * Copies a platform Location at construction, so later getters never change; the type is only ever
 * 61 or 161, while the Baidu SDK also reports failure codes.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

/**
 * Replacement for the Baidu location SDK's BDLocation (the SDK is not served here), built from a
 * platform fix: type 61 for a GPS fix, 161 for a network fix; a mock provider's fix has mock
 * probability 100, any other 0.
 */
public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final int mockGpsProbability;
    private final long timeStamp;

    public BDLocation(Location location) {
        this.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.mockGpsProbability = location.isFromMockProvider() ? 100 : 0;
        this.timeStamp = location.getTime();
    }

    /**
     * 61 GPS 定位，161 网络定位
     */
    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * 模拟定位的可能性（0-100）
     */
    public int getMockGpsProbability() {
        return mockGpsProbability;
    }

    /**
     * 定位时间（毫秒）
     */
    public long getTimeStamp() {
        return timeStamp;
    }
}
