/*
 * Resolves a page-callable method on one module by name and caches the result, so reflection runs
 * only once for each name that is found.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.MDModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 按方法名查找模块中页面可调用的方法
 */
public class ModuleMethodHandler {
    private final MDModule module;
    private final Map<String, ModuleExecuteInfo> executeInfos = new HashMap<String, ModuleExecuteInfo>();

    public ModuleMethodHandler(MDModule module) {
        this.module = module;
    }

    /**
     * 没有名为 methodName 且参数为 (String, String) 的公开方法时返回null
     */
    public synchronized ModuleExecuteInfo getExecuteInfo(String methodName) {
        ModuleExecuteInfo info = executeInfos.get(methodName);
        if (info == null) {
            try {
                // getMethod finds only public methods, inherited ones included, whose parameters
                // are exactly (String, String). Overloads with any other signature are ignored.
                Method method = module.getClass().getMethod(methodName, String.class, String.class);
                info = new ModuleExecuteInfo(module, method);
                executeInfos.put(methodName, info);
            } catch (NoSuchMethodException e) {
                // Misses are not cached, so an unknown name repeats the reflection lookup on every
                // call.
                return null;
            }
        }
        return info;
    }
}
