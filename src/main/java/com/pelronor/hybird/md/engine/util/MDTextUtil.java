/*
 * Returns true only for null or zero-length text; whitespace counts as content.
 */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
