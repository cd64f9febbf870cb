/*
 * Builds a dialog in code: an optional bold title, a scrolling message and a row of two
 * equal-width buttons inside a vertical layout. Setters change the views and return the builder
 * for chaining, and show and dismiss act on the single dialog made in the constructor. Button
 * clicks go to whichever of the two listener kinds are set, to both if both are, and never close
 * the dialog themselves. Only a cancel by back key or outside touch reaches
 * OnActionListener.onClose.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

/**
 * 文字较长的提示对话框（隐私协议、权限说明）：标题、可滚动的内容，以及"取消 / 确定"两个按钮或单个按钮。
 * 按钮不会自己关闭对话框，由监听者决定何时 dismiss。
 */
public class AlertDialogBuilder {

    /**
     * 两个按钮的监听；对话框被返回键或点外部关闭时 onClose
     */
    public interface OnActionListener {
        void onConfirm();

        void onCancel();

        void onClose();
    }

    /**
     * 两个按钮时 onConfirm / onCancel，单按钮模式时 onSingleButtonClick
     */
    public interface OnButtonClickListener {
        void onConfirm();

        void onCancel();

        void onSingleButtonClick();
    }

    /**
     * Created once in the constructor, and every setter changes this same dialog, so settings may
     * be applied before or after show.
     */
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final Button cancelButton;
    private final Button confirmButton;
    /**
     * Decides which OnButtonClickListener method the right-hand button reports; only
     * setSingleButtonMode sets it.
     */
    private boolean singleButtonMode;
    private OnActionListener onActionListener;
    private OnButtonClickListener onButtonClickListener;

    public AlertDialogBuilder(Context context) {
        // 16 dp converted to pixels; the bottom padding and the title padding use half of it.
        int padding = DensityUtil.dip2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, 0, 0, padding / 2);
        // Hidden until setTitleText receives a non-empty title.
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        // 内容过长时滚动，按钮始终可见
        ScrollView scrollView = new ScrollView(context);
        messageView = new TextView(context);
        messageView.setTextSize(15);
        scrollView.addView(messageView);
        // Height 0 with weight 1 lets the scroll view take the space left after the title and the
        // buttons, so a long message scrolls instead of pushing the buttons away.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        confirmButton = new Button(context);
        confirmButton.setText("确定");
        // Weight 1 with width 0 on both buttons splits the row evenly; when the cancel button is
        // GONE, the confirm button takes the whole row.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listener kinds are notified, the action listener first.
                if (onActionListener != null) {
                    onActionListener.onCancel();
                }
                if (onButtonClickListener != null) {
                    onButtonClickListener.onCancel();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) {
                    onActionListener.onConfirm();
                }
                // OnActionListener always receives onConfirm, even in single-button mode.
                if (onButtonClickListener != null) {
                    if (singleButtonMode) {
                        onButtonClickListener.onSingleButtonClick();
                    } else {
                        onButtonClickListener.onConfirm();
                    }
                }
            }
        });

        dialog = new Dialog(context);
        // Must come before setContentView, because a window feature cannot be requested after the
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Fires only when the dialog is cancelled by back key or outside touch, if those are
        // allowed. It does not fire on dismiss(), so button handlers that dismiss never trigger
        // onClose.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (onActionListener != null) {
                    onActionListener.onClose();
                }
            }
        });
    }

    public AlertDialogBuilder setTitleText(String title) {
        titleView.setText(title);
        // An empty or null title hides the view, so no blank line shows above the message.
        titleView.setVisibility(MDTextUtil.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /**
     * Same as setMessage.
     */
    public AlertDialogBuilder setMessageText(String message) {
        return setMessage(message);
    }

    /**
     * Unlike setButtonText, this accepts an empty text.
     */
    public AlertDialogBuilder setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public AlertDialogBuilder setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    /**
     * 单按钮模式只留右边的按钮，点击时 onSingleButtonClick
     */
    public AlertDialogBuilder setSingleButtonMode(boolean singleButtonMode) {
        this.singleButtonMode = singleButtonMode;
        // GONE rather than INVISIBLE, so the confirm button grows into the freed space.
        cancelButton.setVisibility(singleButtonMode ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * 单按钮的文字，为空时保留"确定"
     */
    public AlertDialogBuilder setButtonText(String text) {
        if (!MDTextUtil.isEmpty(text)) {
            confirmButton.setText(text);
        }
        return this;
    }

    /**
     * 返回键能否关闭
     */
    public AlertDialogBuilder setBackCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * 点对话框外能否关闭
     */
    public AlertDialogBuilder setOutsideCancelable(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * 返回键和点外部能否关闭
     */
    public AlertDialogBuilder setCancelAble(boolean cancelable) {
        // Both setters return this, so the chain applies the same value to the back key and to
        // outside touch.
        return setBackCancelable(cancelable).setOutsideCancelable(cancelable);
    }

    public AlertDialogBuilder setOnActionListener(OnActionListener listener) {
        this.onActionListener = listener;
        return this;
    }

    public AlertDialogBuilder setOnButtonClickListener(OnButtonClickListener listener) {
        this.onButtonClickListener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
