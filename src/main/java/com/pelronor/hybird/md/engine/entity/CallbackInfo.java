/*
 * Plain holder that pairs a page callback id with its data or error.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 回调信息：页面的回调id与返回的数据、错误
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
