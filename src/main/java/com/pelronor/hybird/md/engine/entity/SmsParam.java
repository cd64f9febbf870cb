package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * 短信参数
 */
public class SmsParam {
    /** 是否后台直接发送 */
    public boolean silent;
    /** 接收号码 */
    public List<String> numbers;
    /** 短信内容 */
    public String text;
}
