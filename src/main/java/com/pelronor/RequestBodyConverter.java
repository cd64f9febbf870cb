/*
 * Serializes any value with MDJsonUtil.toJson and wraps the text as an OkHttp request body typed
 * application/json with the UTF-8 charset.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.util.MDJsonUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 对象转为 JSON 请求体
 */
public class RequestBodyConverter<T> implements Converter<T, RequestBody> {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    @Override
    public RequestBody convert(T value) {
        return RequestBody.create(MEDIA_TYPE, MDJsonUtil.toJson(value));
    }
}
