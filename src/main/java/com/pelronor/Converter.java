/*
 * Defines a one-step conversion from F to T that may fail with IOException. It also defines an
 * abstract factory that picks request and response body converters for a Type and converts objects
 * to and from strings and string maps.
 */
package com.pelronor;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * 数据转换：F 转为 T
 */
public interface Converter<F, T> {

    T convert(F value) throws IOException;

    /**
     * 按类型提供请求体、响应体转换器，以及对象与字符串、Map 之间的转换
     */
    abstract class ConverterFactory {

        public abstract Converter<ResponseBody, ?> responseBodyConverter(Type type);

        public abstract Converter<?, RequestBody> requestBodyConverter(Type type);

        public abstract Object convertFromString(String value, Type type);

        public abstract String convertToString(Object object);

        public abstract HashMap<String, String> convertToMap(Object object);
    }
}
