/*
 * Parameters for a frame animation. Fields that are not set keep their defaults: a 300 ms
 * duration, no delay, full opacity and scale 1 on both axes.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * frame 动画：在 duration 毫秒内平移、缩放到给定值并改变透明度
 */
public class FrameAnimation {
    public String name;
    public long delay;
    public long duration = 300;
    public float alpha = 1f;
    public Translation translation;
    public Scale scale;

    public static class Translation {
        public float x;
        public float y;
    }

    public static class Scale {
        public float x = 1f;
        public float y = 1f;
    }
}
