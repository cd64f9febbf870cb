/*
 * Creates an empty FrameLayout on the given context to serve as a container.
 */
package com.pelronor;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 创建界面容器
 */
public class ViewFactory {

    public static FrameLayout createFrameLayout(Context context) {
        return new FrameLayout(context);
    }
}
