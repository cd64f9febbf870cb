package com.pelronor;

/**
 * 需要重新加载的webview
 */
public class WebviewWrapper {
}
