/*
 * Collects the data for one request in insertion-ordered maps, so parameters, files, headers and
 * certificates iterate in the order they were first added. Adding a key again replaces its value.
 * put simply forwards to addParam. The getters hand out the live maps, so code that changes a
 * returned map changes this object too.
 */
package com.pelronor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数：参数、请求体、文件、请求头与证书
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps a key's first position when it is overwritten. For example, adding a,
     * then b, then a again iterates a, b, with a holding its newer value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> files = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> certificates = new LinkedHashMap<>();
    private String body;

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, String value) {
        addParam(key, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * 同一个key只保留最后添加的文件
     */
    public void addFile(String key, String path) {
        files.put(key, path);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addCertificate(String key, String value) {
        certificates.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** get、put、delete、head 的查询参数，与 getParams 同一份 */
    public Map<String, String> getQueryParams() {
        return params;
    }

    /** post 的表单参数，与 getParams 同一份 */
    public Map<String, String> getFormParams() {
        return params;
    }

    public String getBody() {
        return body;
    }

    /** post 的 JSON 请求体，与 getBody 同一份 */
    public String getJsonBody() {
        return body;
    }

    public Map<String, String> getFiles() {
        return files;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getCertificates() {
        return certificates;
    }
}
