/*
 * Converts between JSON text and Java objects for request and response bodies, delegating all
 * parsing and serialising to MDJsonUtil. Both the response converter and string parsing first
 * reduce the target Type to a concrete Class through getRawClass, which is why generic arguments
 * never reach the parser.
 */
package com.pelronor;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public final class JsonConverterFactory extends Converter.ConverterFactory{
    private static final String CLASS_PREFIX = "class ";

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type) {
        // Generic parameters are dropped here, so a response typed List<String> is parsed as a
        // plain List.
        return new ResponseBodyConverter<>(getRawClass(type));
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type) {
        return new RequestBodyConverter<>();
    }

    @Override
    public Object convertFromString(String value, Type type) {
        // Any parse or lookup failure is printed and turned into a null result instead of an
        // exception.
        try {
            Class<?> cls = getRawClass(type);
            return MDJsonUtil.fromJson(value, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String convertToString(Object object) {
        try {
            // A serialisation failure yields an empty string, so callers cannot tell it apart from
            // an object that serialised to nothing.
            return MDJsonUtil.toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public HashMap<String, String> convertToMap(Object object) {
        // Unlike the other conversions there is no catch here, so exceptions from either call
        // reach the caller; the map is built from the JSON form, not from the object's fields
        // directly.
        String jsonStr = MDJsonUtil.toJson(object);
        return MDJsonUtil.jsonToMap(jsonStr);
    }

    public static String getTypeName(Type type) {
        if (type == null) {
            return "";
        }
        // A Class prints as "class java.lang.String", which becomes "java.lang.String"; names
        // without that prefix are returned unchanged.
        String typeName = type.toString();
        if (typeName.startsWith(CLASS_PREFIX)) {
            typeName = typeName.substring(CLASS_PREFIX.length());
        }
        return typeName;
    }

    public static Class<?> getRawClass(Type type) {
        if (type instanceof ParameterizedType) type = ((ParameterizedType) type).getRawType();
        if (type instanceof Class) return (Class<?>) type;
        // Only types that are neither a Class nor parameterised get this far; their printed name
        // is tried as a class name, and a failed lookup is reported and gives null.
        String typeName = getTypeName(type);
        if (typeName == null || typeName.isEmpty()) {
            return null;
        }

        Class<?> cls = null;
        try {
            cls = Class.forName(typeName);
        } catch (ClassNotFoundException e) {
            ExitState.report("", 1, e.getMessage(), 3);
        }
        return cls;
    }
}
