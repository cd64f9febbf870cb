/*
 * Called with the closed window's name and the data string it hands back.
 */
package com.pelronor;

/**
 * 窗口关闭时把 effectResult 交给打开它的页面
 */
public interface WindowCloseListener {

    void onWindowClose(String name, String data);
}
