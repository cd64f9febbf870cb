package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 需要重新加载的webview
 */
public class WebviewWrapper {
    public MDWebview webview;
}
