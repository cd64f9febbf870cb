/*
 * Looks up a public static field by name through reflection.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

/**
 * 读取应用 BuildConfig 中的字段，没有时为null
 */
public class MDBuildConfigUtil {

    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            // The class is found by appending .BuildConfig to the package name, so that name must
            // match BuildConfig's Java package or null is returned.
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            // The receiver is null because the field is static.
            return clazz.getField(fieldName).get(null);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
