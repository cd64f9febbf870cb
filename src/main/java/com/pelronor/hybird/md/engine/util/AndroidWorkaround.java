/*
 * Detects the soft keyboard by comparing the visible window height with the root view height on
 * every layout pass. It sends keyboardshow or keyboardhide to the page only when the state flips.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * 监听软键盘的弹出与收起，发出 keyboardshow / keyboardhide 事件
 */
public class AndroidWorkaround {
    private final Activity activity;
    private final View content;
    /**
     * Last reported state; events fire only when it changes.
     */
    private boolean keyboardShown;

    private AndroidWorkaround(Activity activity) {
        this.activity = activity;
        this.content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
    }

    public static void assistActivity(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // The instance is stored as the content view's tag. This keeps it alive and makes repeat
        // calls for the same activity do nothing.
        if (!(content.getTag() instanceof AndroidWorkaround)) {
            content.setTag(new AndroidWorkaround(activity));
        }
    }

    /**
     * 可见高度比根视图少四分之一以上时认为软键盘已弹出
     */
    private void checkKeyboard() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int height = content.getRootView().getHeight();
        // For a 1920 px root with 1000 px visible, the gap of 920 exceeds 480, so the keyboard
        // counts as shown.
        boolean shown = height - visible.height() > height / 4;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            // A host that is not an MDActivity still tracks the state but sends no event.
            if (activity instanceof MDActivity) {
                ((MDActivity) activity).getMdFragmentManager().dispatchEvent(
                        shown ? MDConstants.SYS_EVENT_KEYBOARDSHOW : MDConstants.SYS_EVENT_KEYBOARDHIDE, null);
            }
        }
    }
}
