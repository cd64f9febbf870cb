/*
 * Routes a page call to native code. callNative unpacks the JSON params and picks the module: the
 * bridge itself when the module name is empty, otherwise a per-webview instance of a registered
 * class. It then finds the method by name and runs it, returning the result of synchronous
 * methods. getModule creates module instances lazily and keeps them per webview in a weak map, and
 * clean releases them when a page closes. threadModel tells the caller which thread should run a
 * bridge method.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.JSBridge;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.baidumap.BaiduMapModule;
import com.pelronor.hybird.module.wx.MDWeiXin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 把页面的调用交给模块的方法。模块名为空时是 JSBridge，其余为按名注册的模块，每个页面一个实例
 */
public class NativeMethodDispatcher {
    /** 调用方等待结果（返回String的同步方法），不在主线程时转到主线程执行 */
    public static final int THREAD_CALLER = 0;
    /** 在主线程执行 */
    public static final int THREAD_MAIN = 1;

    /**
     * The module names a page may use. A name missing here makes getModule return null, and
     * callNative logs that as a missing method.
     */
    private static final Map<String, Class<? extends MDModule>> moduleClasses = new HashMap<String, Class<? extends MDModule>>();
    static {
        moduleClasses.put("weiXin", MDWeiXin.class);
        moduleClasses.put("baiduMap", BaiduMapModule.class);
    }

    /**
     * Weak keys drop a webview's module map once the webview is collected. clean is not called on
     * those modules.
     */
    private static final Map<MDWebview, Map<String, MDModule>> modules = new WeakHashMap<MDWebview, Map<String, MDModule>>();

    /**
     * params 为页面发来的 {"param": 参数, "callbackId": 回调id}
     */
    public static String callNative(JSBridge bridge, String moduleName, String methodName, String params) {
        String param = null;
        String callbackId = null;
        try {
            JSONObject object = new JSONObject(params);
            // A param that is an object or a number is passed on as its JSON text. An absent or
            // JSON-null param becomes null.
            param = object.isNull("param") ? null : object.get("param").toString();
            callbackId = object.optString("callbackId", null);
        } catch (JSONException e) {
            // A malformed params string is only logged. The lookup still goes ahead with a null
            // param and a null callbackId.
            MDModlueUtil.log("参数格式错误：" + params);
        }
        MDModule module = MDTextUtil.isEmpty(moduleName) ? bridge : getModule(bridge, moduleName);
        ModuleExecuteInfo info = module == null ? null : module.getModuleExecuteInfo(methodName);
        // An unknown module and an unknown method end the same way: one log line and a null
        // result.
        if (info == null) {
            MDModlueUtil.log("没有找到方法：" + moduleName + "." + methodName);
            return null;
        }
        return info.execute(param, callbackId);
    }

    public static int threadModel(String methodName) {
        for (Method method : JSBridge.class.getMethods()) {
            // Only JSBridge's own public methods are checked, by name alone. If any overload of
            // that name returns String, the whole name counts as THREAD_CALLER. Names not found,
            // including methods of other modules, fall through to THREAD_MAIN.
            if (method.getName().equals(methodName) && method.getReturnType() == String.class) {
                return THREAD_CALLER;
            }
        }
        return THREAD_MAIN;
    }

    /**
     * 页面关闭时清理它用过的模块
     */
    public static synchronized void clean(MDWebview webview) {
        // Removes the entry first, so a later call for this webview creates fresh modules instead
        // of reusing cleaned ones.
        Map<String, MDModule> webviewModules = modules.remove(webview);
        if (webviewModules != null) {
            for (MDModule module : webviewModules.values()) {
                module.clean();
            }
        }
    }

    /**
     * Shares the class lock with clean, so creating and cleaning one webview's modules never
     * interleave.
     */
    private static synchronized MDModule getModule(JSBridge bridge, String moduleName) {
        Class<? extends MDModule> cls = moduleClasses.get(moduleName);
        if (cls == null) {
            return null;
        }
        MDWebview webview = bridge.getMdBrowser().getWebview();
        Map<String, MDModule> webviewModules = modules.get(webview);
        if (webviewModules == null) {
            webviewModules = new HashMap<String, MDModule>();
            modules.put(webview, webviewModules);
        }
        MDModule module = webviewModules.get(moduleName);
        if (module == null) {
            try {
                // Each registered class needs a public (Context, MDWebview) constructor. On any
                // reflection failure the error is logged, null is returned and nothing is cached,
                // so the next call tries again.
                module = cls.getConstructor(android.content.Context.class, MDWebview.class).newInstance(webview.getContext(), webview);
            } catch (Exception e) {
                MDModlueUtil.log("创建模块" + moduleName + "失败：" + e);
                return null;
            }
            module.setModuleName(moduleName);
            webviewModules.put(moduleName, module);
        }
        return module;
    }
}
