package com.pelronor;

import java.util.Map;

/**
 * 网络请求回调，NetworkClient 在主线程中调用
 */
public interface HttpCallback {

    /**
     * @param headers 响应头
     * @param body    响应内容（下载时为保存的文件路径）
     */
    void onSuccess(Map<String, Object> headers, String body);

    /**
     * @param statusCode   HTTP状态码，请求未得到响应时为0
     * @param errorMessage 错误信息或错误响应的内容
     */
    void onFailure(int statusCode, String errorMessage);

    /**
     * @param bytesRead 已读取的字节数
     * @param total     总字节数
     */
    void onProgress(long bytesRead, long total);
}
