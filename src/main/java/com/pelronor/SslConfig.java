/*
 * Process-wide flag that stays false until setIgnoreSSL runs. The instance is created eagerly, so
 * every caller reads the same value.
 */
package com.pelronor;

import android.content.Context;

/**
 * 是否忽略 SSL 证书校验（构建配置 isIgnoreSSL）
 */
public class SslConfig {
    private static final SslConfig instance = new SslConfig();
    private boolean ignoreSSL;

    public static SslConfig getInstance() {
        return instance;
    }

    public void setIgnoreSSL(Context context, boolean ignoreSSL) {
        this.ignoreSSL = ignoreSSL;
    }

    public boolean isIgnoreSSL() {
        return ignoreSSL;
    }
}
