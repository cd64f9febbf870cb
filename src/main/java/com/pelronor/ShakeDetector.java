/*
 * Turns accelerometer readings into shake events. Each sample is scaled to multiples of gravity
 * and its vector length is compared with the threshold, and a time window then drops further hits.
 * The sensor is registered from setOnShakeListener, and only when no listener is stored yet.
 */
package com.pelronor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：加速度超过重力的 SHAKE_THRESHOLD 倍时通知监听，两次之间至少间隔 SHAKE_INTERVAL 毫秒
 */
public class ShakeDetector implements SensorEventListener {
    private static final float SHAKE_THRESHOLD = 2.7f;
    private static final long SHAKE_INTERVAL = 1000;

    private final SensorManager sensorManager;
    private OnShakeListener listener;
    private long lastShakeTime;

    public interface OnShakeListener {

        void onShake();
    }

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * 有监听后开始监听加速度传感器
     */
    public void setOnShakeListener(OnShakeListener listener) {
        if (this.listener == null && sensorManager != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // gForce is about 1 at rest. For example, readings of 19.6, 19.6 and 9.8 m/s² scale to 2,
        // 2 and 1, giving a length of 3, which is above 2.7.
        double gForce = Math.sqrt(x * x + y * y + z * z);
        long now = System.currentTimeMillis();
        // lastShakeTime starts at 0, so the first strong reading always passes the interval check.
        // Later readings need more than 1000 ms since the last reported shake.
        if (gForce > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL) {
            lastShakeTime = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
