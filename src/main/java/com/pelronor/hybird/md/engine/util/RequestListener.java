/*
 * Receives the outcome of a request as a response map with a message, and download progress as
 * total and current counts.
 */
package com.pelronor.hybird.md.engine.util;

import java.util.Map;

/**
 * MDHttpUtil 的请求、下载监听
 */
public interface RequestListener {

    void onSucess(Map<String, Object> responseResult, String message);

    void onError(Map<String, Object> responseResult, String errorMsg);

    void onProgress(int total, int current);
}
