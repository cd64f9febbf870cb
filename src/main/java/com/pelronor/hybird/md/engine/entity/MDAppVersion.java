/*
 * Release version info, with every field under a nested data object in the response.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 状态地址返回的正式版版本信息
 */
public class MDAppVersion {
    public Data data;

    public static class Data {
        public String version;
        public String message;
        public boolean isForce;
        public String customUrl;
        public String md5;
    }
}
