/*
 * Activity base that ends the splash once the root page first finishes loading. A local receiver
 * listens for the load-finish broadcast and answers with the splash-finish broadcast.
 */
package com.pelronor.hybird.md.engine.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * 根窗口页面首次加载完成后结束启动画面
 */
public abstract class BaseLoadedFinish extends MDActivity {

    private final BroadcastReceiver loadFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleSplashFinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so the receiver lives exactly as long
        // as the activity. Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadFinishReceiver,
                new IntentFilter(MDConstants.ACTION_HTML_LOAD_FINISH));
    }

    /**
     * Subclasses may override this to do more before broadcasting, or to act instead of it.
     */
    protected void handleSplashFinish() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MDConstants.ACTION_SPLASH_FINISH));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFinishReceiver);
        super.onDestroy();
    }
}
