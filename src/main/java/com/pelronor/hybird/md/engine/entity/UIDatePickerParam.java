package com.pelronor.hybird.md.engine.entity;

/**
 * openPicker 的参数
 */
public class UIDatePickerParam {

    /**
     * 选择器类型：date、time、date_time（默认，先选日期再选时间）
     */
    public String type;

    /**
     * 初始时间，格式 yyyy-MM-dd HH:mm（date 为 yyyy-MM-dd，time 为 HH:mm），为空时取当前时间
     */
    public String date;
}
