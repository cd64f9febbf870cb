/*
 * Escapes text so it can sit inside a double-quoted JavaScript string, and uses that to build and
 * run a call to a page function with string arguments.
 */
package com.pelronor;

import android.webkit.WebView;

/**
 * 把文本放进页面脚本的字符串字面量
 */
public class JsonStringEscaper {

    public static String escape(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        return builder.toString();
    }

    /**
     * 调用页面的函数 function，参数均为字符串
     */
    public static void callJs(WebView webView, String function, String[] args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            // A null argument becomes the bare literal null, so f with {"a", null} runs
            // f("a",null);.
            script.append(args[i] == null ? "null" : "\"" + escape(args[i]) + "\"");
        }
        // The script's result is discarded, and WebView calls must happen on the UI thread.
        webView.evaluateJavascript(script.append(");").toString(), null);
    }
}
