/*
 * Encrypts UTF-8 text with AES under a fixed key and returns unwrapped Base64; any failure, null
 * text included, is rethrown as IllegalStateException.
 */
package com.pelronor.hybird.module.mdyhModule;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native library of the same name (not here): encrypts with the JDK's AES under a
 * fixed key, reversibly, and gives the result in Base64.
 */
public class JNIUtils {
    private static final byte[] KEY = "mdyhModuleKey016".getBytes(StandardCharsets.UTF_8);

    public static String encryptString(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
