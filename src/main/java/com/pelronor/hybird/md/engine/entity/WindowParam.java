/*
 * Parameters shared by windows, frames and frame groups. A group lists its members in frames, and
 * each member is itself a WindowParam.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * 窗口、frame 与 frame 组的参数
 */
public class WindowParam {
    public String name;
    public String url;
    public String realUrl;
    /**
     * Kept as a raw JsonElement so any JSON shape passes through unparsed.
     */
    public JsonElement pageParam;
    public String mdpageParams;
    public String bgColor;
    public boolean bounces;
    public boolean windowBounces;
    public boolean allowEdit;
    public boolean hidden;
    /** frame 的位置与大小(dp)，为空时铺满窗口 */
    public Rect rect;
    /** frame 组当前显示的序号 */
    public int index;
    public List<WindowParam> frames;

    /**
     * Position and size in dp.
     */
    public static class Rect {
        public int x;
        public int y;
        public int w;
        public int h;
    }
}
