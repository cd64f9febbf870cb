/*
 * Binds one reflected module method to its module instance, so a page call can run it with the
 * param and callbackId strings.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 模块中一个可被页面调用的方法：method(String param, String callbackId)
 */
public class ModuleExecuteInfo {
    private final MDModule module;
    private final Method method;

    public ModuleExecuteInfo(MDModule module, Method method) {
        this.module = module;
        this.method = method;
    }

    /**
     * 执行方法，返回同步方法的结果，异步方法返回null
     */
    public String execute(String param, String callbackId) {
        try {
            Object result = method.invoke(module, param, callbackId);
            // A method returning String counts as synchronous, and its value is returned. A void
            // or other return type gives null, and the result then goes back later through
            // callbackId.
            return result instanceof String ? (String) result : null;
        } catch (IllegalAccessException e) {
            MDModlueUtil.log("调用" + method.getName() + "失败：" + e.getMessage());
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps what the module method itself threw. That cause is
            // logged and printed, and the call still returns null.
            MDModlueUtil.log("调用" + method.getName() + "异常：" + e.getCause());
            e.getCause().printStackTrace();
        }
        return null;
    }
}
