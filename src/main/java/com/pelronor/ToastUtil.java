/*
 * Shows a toast on the application context. Durations over 2000 use long length and others use
 * short, so 3000 gives long and 2000 gives short.
 */
package com.pelronor;

import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.UIToastParam;

/**
 * 页面的 toast 提示
 */
public class ToastUtil {

    /**
     * 显示提示；参数为空时不显示
     */
    public static void show(UIToastParam param) {
        if (param == null) {
            return;
        }
        int length = param.duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(MDApplication.getContext(), param.msg, length).show();
    }
}
