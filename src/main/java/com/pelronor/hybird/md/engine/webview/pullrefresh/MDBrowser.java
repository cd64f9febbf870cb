/*
 * Holds one MDWebview filling a FrameLayout. Modules can add views above the page, and MDWindow
 * moves, hides and animates the page through this container.
 */
package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 承载页面的容器，模块可在页面上插入视图
 */
public class MDBrowser extends FrameLayout {
    private final MDWebview webview;

    public MDBrowser(Context context, MDWebview webview) {
        super(context);
        this.webview = webview;
        addView(webview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public MDWebview getWebview() {
        return webview;
    }
}
