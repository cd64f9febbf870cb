/*
 * Sends the script to every webview in MDConstants.webviewList and discards the results, because
 * the callback is null.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 在所有打开的页面中执行脚本
 */
public class ScriptRunner {

    public static void run(String script) {
        for (MDWebview webview : MDConstants.webviewList) {
            webview.evaluateJavascript(script, null);
        }
    }
}
