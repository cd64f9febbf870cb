/*
 * Plain holder that carries one page call from BaiduMapModule into MapLocation, so each result can
 * go to the right callback in the right webview.
 */
package com.pelronor.hybird.module.baidumap;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 页面一次调用的参数、回调id 和发起调用的 webview
 */
public class MdModuleParams {
    public String params;
    public String callbackId;
    public MDWebview mdWebview;

    public MdModuleParams(String params, String callbackId, MDWebview mdWebview) {
        this.params = params;
        this.callbackId = callbackId;
        this.mdWebview = mdWebview;
    }
}
