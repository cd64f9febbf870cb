/*
 * Builds an AlertDialog from UIAlertParam and maps positions in the button list onto the dialog's
 * three fixed button slots. A click is reported back as that button's index in the list.
 */
package com.pelronor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;

import java.util.Collections;
import java.util.List;

/**
 * 按 UIAlertParam 建的对话框：标题、内容、最多三个按钮（从左到右为 buttons 的顺序，没有时为"确定"）
 */
public class UIAlertDialog {

    /**
     * 一到三个按钮时从左到右所用的位置
     */
    private static final int[] BUTTON_SLOTS = {DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};

    private final UIAlertParam param;
    private final Context context;
    private final DialogUtil.OnItemClickListener listener;

    /**
     * @param listener 按钮点击时得到按钮在 param.buttons 中的位置，可为 null
     */
    public UIAlertDialog(UIAlertParam param, Context context, DialogUtil.OnItemClickListener listener) {
        this.param = param;
        this.context = context;
        this.listener = listener;
    }

    public AlertDialog create() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(param.title)
                .setMessage(param.msg)
                .setCancelable(param.cancelAble)
                .create();
        // 没有按钮时给一个"确定"，对话框总能关闭
        List<String> buttons = param.buttons == null || param.buttons.isEmpty()
                ? Collections.singletonList("确定") : param.buttons;
        // Buttons after the third are ignored.
        int count = Math.min(buttons.size(), BUTTON_SLOTS.length);
        for (int i = 0; i < count; i++) {
            // Each listener captures its own copy of i, so it reports its own position.
            final int index = i;
            // Slots are taken from the right end of BUTTON_SLOTS. With count 2, i=0 gets the
            // negative slot and i=1 the positive slot. With count 1, the only button is positive.
            dialog.setButton(BUTTON_SLOTS[BUTTON_SLOTS.length - count + i], buttons.get(i),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button still dismisses the dialog when listener is null. The
                            // default 确定 button reports index 0.
                            if (listener != null) {
                                listener.onItemClick(index);
                            }
                        }
                    });
        }
        return dialog;
    }
}
