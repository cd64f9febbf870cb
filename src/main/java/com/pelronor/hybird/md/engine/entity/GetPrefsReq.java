/*
 * Request that names the single preference key to read.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 读取偏好设置的请求
 */
public class GetPrefsReq {
    public String key;

    public String getKey() {
        return key;
    }
}
