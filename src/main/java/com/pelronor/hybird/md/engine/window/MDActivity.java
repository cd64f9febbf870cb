/*
 * Base Activity for windows. Subclasses name the container view, windows open through a lazily
 * created MDFragmentManager, and key events go to the top window first.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConstants;

/**
 * 承载窗口的 Activity
 */
public abstract class MDActivity extends FragmentActivity {
    private MDFragmentManager mdFragmentManager;

    /**
     * 放置窗口的容器 id
     */
    public abstract int setContainerViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both static MDConstants fields point at the most recently created activity.
        MDConstants.mActivity = this;
        MDConstants.mFActivity = this;
    }

    public MDFragmentManager getMdFragmentManager() {
        if (mdFragmentManager == null) {
            mdFragmentManager = new MDFragmentManager(this);
        }
        return mdFragmentManager;
    }

    public void startWindow(WindowParam param) {
        getMdFragmentManager().openWindow(param);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        MDWindow window = getMdFragmentManager().getTopWindow();
        // A window returning true consumes the event; otherwise normal Activity handling runs.
        if (window != null && window.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
