/*
 * One page of a window or frame. PageInterface is registered as MDNative, so page calls run
 * through JSBridge on the main thread, and results return as md.callback scripts built by
 * excuteCallback. The page also records the events it listens to, gets md.pageParam injected after
 * each load, signals the first load of the root window's main page, and raises scroll-to-top and
 * scroll-to-bottom events. Each instance stays in MDConstants.webviewList from construction until
 * destroy.
 */
package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.JsonStringEscaper;
import com.pelronor.NativeMethodDispatcher;
import com.pelronor.hybird.md.engine.bridge.JSBridge;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebviewUtil;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.json.JSONArray;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 窗口或 frame 的页面。页面通过名为 MDNative 的对象调用原生方法，原生通过 md.callback 回调页面
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class MDWebview extends WebView {
    public static final String JS_INTERFACE_NAME = "MDNative";

    private final MDWindow window;
    private final String name;
    private final JSBridge jsBridge;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 页面监听的事件：事件名 -> 回调id */
    private final Map<String, String> events = new LinkedHashMap<String, String>();
    private boolean pageLoaded;
    /** frame 的 pageParam（窗口主页面的在窗口参数中） */
    private String pageParams;

    public MDWebview(Context context, MDWindow window, String name) {
        super(context);
        this.window = window;
        this.name = name;
        setFocusable(true);
        setFocusableInTouchMode(true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        jsBridge = new JSBridge(context, this);
        // The interface is an inner object, so every call reaches this page's own jsBridge.
        addJavascriptInterface(new PageInterface(), JS_INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded();
            }
        });
        MDConstants.webviewList.add(this);
    }

    /**
     * 页面加载完：交给页面它的 pageParam；根窗口首次加载完时通知 Activity
     */
    private void onPageLoaded() {
        // The main page takes its pageParam from the window parameters, a frame from
        // setPageParams. The text is spliced in as a JavaScript expression, so it must be an
        // object or JSON literal.
        String pageParams = window.getMainWebview() == this ? window.getParam().mdpageParams : this.pageParams;
        if (!MDTextUtil.isEmpty(pageParams)) {
            evaluateJavascript("window.md=window.md||{};md.pageParam=" + pageParams + ";", null);
        }
        // Only for the root window's main page; later reloads still inject pageParam but send no
        // second broadcast.
        if (!pageLoaded && MDConstants.ROOTWINDOWNAME.equals(name) && window.getMainWebview() == this) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MDConstants.ACTION_HTML_LOAD_FINISH));
        }
        pageLoaded = true;
    }

    @Override
    public void loadUrl(String url) {
        // Cookies are synced only for http and https, before loading starts; url must be non-null.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            MDWebviewUtil.synCookies(getContext(), url);
        }
        super.loadUrl(url);
    }

    @Override
    public void destroy() {
        MDConstants.webviewList.remove(this);
        jsBridge.clean();
        NativeMethodDispatcher.clean(this);
        super.destroy();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires only when the threshold is crossed. With THRESHOLDTOP 50, scrolling from 80 to 40
        // fires once, and further scrolling within 0..50 does not. A negative threshold disables
        // it.
        if (MDConstants.THRESHOLDTOP >= 0 && t <= MDConstants.THRESHOLDTOP && oldt > MDConstants.THRESHOLDTOP) {
            dispatchEvent(MDConstants.SYS_EVENT_SCROLLTOTOP, null);
        }
        // Largest scroll offset in pixels: content 1000 at scale 2 in an 800 view gives 1200. With
        // THRESHOLDBOTTOM 100, moving from 1050 to 1120 fires the bottom event.
        int bottom = (int) (getContentHeight() * getScale()) - getHeight();
        if (MDConstants.THRESHOLDBOTTOM >= 0 && bottom - t <= MDConstants.THRESHOLDBOTTOM && bottom - oldt > MDConstants.THRESHOLDBOTTOM) {
            dispatchEvent(MDConstants.SYS_EVENT_SCROLLTOBOTTOM, null);
        }
    }

    public void setPageParams(String pageParams) {
        this.pageParams = pageParams;
    }

    public String getName() {
        return name;
    }

    public MDWindow getMDWindow() {
        return window;
    }

    public MDBrowser getMdBrowser() {
        // Valid once MDWindow has wrapped the page in an MDBrowser; before it is attached the
        // parent is null.
        return (MDBrowser) getParent();
    }

    public void addEvent(String eventName, String callbackId) {
        // One callback per event; adding the same event again replaces the id but keeps its
        // original position.
        events.put(eventName, callbackId);
    }

    public void removeEvent(String eventName) {
        events.remove(eventName);
    }

    /**
     * 页面监听的事件名，JSON数组
     */
    public String getEventListeners() {
        return new JSONArray(events.keySet()).toString();
    }

    /**
     * 页面监听了该事件时把 data 交给它的回调，返回是否有监听
     */
    public boolean dispatchEvent(String eventName, String data) {
        String callbackId = events.get(eventName);
        if (callbackId == null) {
            return false;
        }
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        excuteCallback(info);
        return true;
    }

    /**
     * 回调页面：md.callback(callbackId, data, error)，不在主线程时转到主线程
     */
    public void excuteCallback(CallbackInfo info) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // WebView scripts must run on the main thread, so other threads take the posted path.
            evaluateJavascript(buildCallbackScript(info), null);
        } else {
            excuteCallbackOnMainThread(info);
        }
    }

    public void excuteCallbackOnMainThread(final CallbackInfo info) {
        // The script is built on the calling thread, so later changes to info do not change what
        // runs.
        final String script = buildCallbackScript(info);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private static String buildCallbackScript(CallbackInfo info) {
        return "md.callback(" + quote(info.callbackId) + "," + quote(info.data) + "," + quote(info.error) + ");";
    }

    private static String quote(String text) {
        // null becomes the JavaScript literal null. Other text goes through
        // JsonStringEscaper.escape and is wrapped in double quotes.
        return text == null ? "null" : "\"" + JsonStringEscaper.escape(text) + "\"";
    }

    /**
     * 页面的入口：md.call 调用 MDNative.call(模块名, 方法名, {"param":…,"callbackId":…})
     */
    public class PageInterface {

        @JavascriptInterface
        public String call(final String moduleName, final String methodName, final String params) {
            // JavaScript interface calls normally arrive on a WebView background thread; a call
            // already on the main thread runs directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return jsBridge.callNative(moduleName, methodName, params);
            }
            FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() {
                    return jsBridge.callNative(moduleName, methodName, params);
                }
            });
            mainHandler.post(task);
            // For main-thread methods the call is only queued and the page gets null at once.
            // Otherwise this thread blocks until the main thread has run it, and any failure gives
            // null.
            if (jsBridge.threadModel(methodName) == NativeMethodDispatcher.THREAD_MAIN) {
                return null;
            }
            try {
                return task.get();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
