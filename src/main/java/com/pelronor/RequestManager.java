/*
 * Static, unsynchronized slot. Reads see null until something assigns delegate.
 */
package com.pelronor;

/**
 * 更新检查的入口：启动页设置 delegate，AppUpdater 通过它检查更新
 */
public class RequestManager {
    public static RequestDelegate delegate;
}
