/*
 * Contract for an activity that takes a screen orientation through submit.
 */
package com.pelronor;

/**
 * 可设置屏幕方向的Activity
 */
public interface OrientationActivity {

    void submit(int orientation);
}
