package com.pelronor.hybird.md.engine.entity;

/**
 * 下载实体
 */
public class MDDownload {
    /**
     * 下载地址
     */
    public String url;

    /** 保存路径 */
    public String savePath;

    /** 是否缓存 */
    public boolean cache;

    /** 是否报告下载进度 */
    public boolean report;

    /** 是否允许断点续传 */
    public boolean allowResume;

    /** 是否对url进行编码，默认true */
    public boolean allowUrlEncode = true;
}
