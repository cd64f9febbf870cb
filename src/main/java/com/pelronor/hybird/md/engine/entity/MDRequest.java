/*
 * Network request description whose public fields map one-to-one to the JSON the page sends.
 */
package com.pelronor.hybird.md.engine.entity;

import com.pelronor.hybird.md.engine.util.MDJsonUtil;

import java.util.Map;

/**
 * 网络请求实体
 */
public class MDRequest {
    /** 请求地址 */
    public String url;

    /** 请求方式：get、post、put、delete、head，为空时是get */
    public String method = "get";

    /** 请求标识，cancelAjax 按它取消请求 */
    public String tag;

    /** 超时时间，毫秒，不大于0时用默认值 */
    public long timeout;

    /** 是否返回响应头 */
    public boolean returnAll;

    /** 是否报告进度 */
    public boolean report;

    /** 是否使用缓存 */
    public boolean cache;

    /** 是否忽略证书校验 */
    public boolean ignore_cert;

    /** 请求数据：values 参数、body 请求体、files 文件 */
    public Map<String, Object> data;

    /** 请求头 */
    public Map<String, Object> headers;

    /**
     * @return 请求的JSON
     */
    @Override
    public String toString() {
        // fastjson serializes the public fields, so the output uses the field names as keys,
        // including ignore_cert and returnAll.
        return MDJsonUtil.toJson(this);
    }
}
