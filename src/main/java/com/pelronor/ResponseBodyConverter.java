/*
 * Reads the whole response body as a string and parses it into the class given at construction
 * with MDJsonUtil. The body is closed even when reading or parsing throws.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.util.MDJsonUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * JSON 响应体转为对象
 */
public class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Class<T> cls;

    public ResponseBodyConverter(Class<T> cls) {
        this.cls = cls;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        try {
            return MDJsonUtil.fromJson(value.string(), cls);
        } finally {
            value.close();
        }
    }
}
