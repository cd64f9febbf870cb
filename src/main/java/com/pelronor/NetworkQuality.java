/*
 * Quality levels, UNKNOWN then POOR up to EXCELLENT, passed to QualityListener callbacks.
 */
package com.pelronor;

/**
 * 网络质量，由平均速度（kbps）划分
 */
public enum NetworkQuality {
    UNKNOWN,
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT
}
