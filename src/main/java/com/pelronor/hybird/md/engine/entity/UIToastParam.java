package com.pelronor.hybird.md.engine.entity;

/**
 * toast 的参数
 */
public class UIToastParam {

    /**
     * 提示文字
     */
    public String msg;

    /**
     * 显示时长（毫秒），超过 2000 时按长时间显示
     */
    public int duration;
}
