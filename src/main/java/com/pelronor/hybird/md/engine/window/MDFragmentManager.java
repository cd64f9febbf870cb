/*
 * Keeps one activity's window stack in step with its fragments. List order is stacking order:
 * opening adds on top and hides the old top, and closing removes a window and shows the one
 * beneath. Each window that becomes visible gets its saved screen orientation back. Transactions
 * commit immediately, so fragments match the list once a call returns.
 */
package com.pelronor.hybird.md.engine.window;

import android.support.v4.app.FragmentManager;

import com.pelronor.OrientationActivity;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 中打开的窗口，按打开顺序，最后一个在最上层
 */
public class MDFragmentManager {
    private final MDActivity activity;
    private final List<MDWindow> windows = new ArrayList<MDWindow>();

    public MDFragmentManager(MDActivity activity) {
        this.activity = activity;
    }

    private FragmentManager fragmentManager() {
        return activity.getSupportFragmentManager();
    }

    /**
     * 打开窗口放在最上层；同名窗口已打开时先关闭它
     */
    public void openWindow(WindowParam param) {
        // A window with the same name is closed first. That briefly shows the window beneath,
        // which the new transaction hides again.
        MDWindow old = findWindowFragment(param.name);
        if (old != null) {
            closeWindow(param.name);
        }
        MDWindow window = MDWindow.newInstance(param);
        MDWindow top = getTopWindow();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager().beginTransaction()
                .add(activity.setContainerViewId(), window, param.name);
        if (top != null) {
            transaction.hide(top);
        }
        // Runs at once even after state is saved, so the fragment is attached before it is added
        // to the list.
        transaction.commitNowAllowingStateLoss();
        windows.add(window);
        submitOrientation(window);
    }

    public void closeWindow(String name) {
        MDWindow window = findWindowFragment(name);
        if (window == null) {
            return;
        }
        // Removed from the list first so getTopWindow returns the window beneath it.
        windows.remove(window);
        android.support.v4.app.FragmentTransaction transaction = fragmentManager().beginTransaction().remove(window);
        MDWindow top = getTopWindow();
        if (top != null) {
            transaction.show(top);
            submitOrientation(top);
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * 页面设置过屏幕方向时，显示出来的窗口恢复它的屏幕方向
     */
    private void submitOrientation(MDWindow window) {
        Integer orientation = MDConstants.orientationMap.get(window.getName());
        if (MDConstants.ORIENTATION && orientation != null && activity instanceof OrientationActivity) {
            ((OrientationActivity) activity).submit(orientation);
        }
    }

    /**
     * 关闭 name 之上的所有窗口
     */
    public void popToWindow(String name) {
        MDWindow target = findWindowFragment(name);
        if (target == null) {
            return;
        }
        // One top window closes per pass: with [root, a, b, c], popToWindow("a") closes c, then b,
        // and leaves a on top.
        while (getTopWindow() != target) {
            closeWindow(getTopWindow().getName());
        }
    }

    public MDWindow findWindowFragment(String name) {
        for (MDWindow window : windows) {
            if (window.getName().equals(name)) {
                return window;
            }
        }
        return null;
    }

    public MDWindow getTopWindow() {
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    /**
     * 事件发给所有窗口中监听它的页面
     */
    public void dispatchEvent(String name, String data) {
        // Iterates a copy, so pages that open or close windows while handling the event do not
        // disturb the loop.
        for (MDWindow window : new ArrayList<MDWindow>(windows)) {
            window.dispatchEvent(name, data);
        }
    }
}
