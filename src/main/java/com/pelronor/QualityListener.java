package com.pelronor;

/**
 * 网络质量变化监听
 */
public interface QualityListener {

    /**
     * @param quality      新的网络质量
     * @param averageSpeed 平均速度（kbps）
     */
    void onQualityChanged(NetworkQuality quality, int averageSpeed);
}
