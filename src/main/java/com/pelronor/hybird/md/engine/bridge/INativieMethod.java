/*
 * Bridge contract that dispatches a page call by module name and method name.
 */
package com.pelronor.hybird.md.engine.bridge;

/**
 * 页面调用原生方法的入口
 */
public interface INativieMethod {

    String callNative(String moduleName, String methodName, String params);

    int threadModel(String methodName);
}
