/*
 * Bottom action sheet built in code from fields that the Builder writes straight into the fragment
 * before show. onCreateDialog stacks items in a fixed order: grey title, red destructive button,
 * the other buttons, then cancel. Each click dismisses the sheet and calls its listener, and every
 * cancel path reaches onCancel.
 */
package com.pelronor.hybird.md.engine.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.DensityUtil;

import java.util.List;

/**
 * 从底部弹出的操作列表：标题、毁灭性按钮（红色）、其余按钮、取消按钮
 */
public class ActionSheetFragment extends DialogFragment {

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnDestructiveListener {
        void onDestructive();
    }

    public interface OnItemClickListener {
        /**
         * @param pos 在其余按钮中的位置，从 0 开始
         */
        void onItemClick(int pos);
    }

    /**
     * Must be set through setContext before show; every view and the dialog are built with it.
     */
    private Context mContext;
    private String mTitle;
    private String mDestructiveTitle;
    private String mCancelTitle;
    private List<String> mOtherTitles;
    private OnCancelListener mOnCancelListener;
    private OnDestructiveListener mOnDestructiveListener;
    private OnItemClickListener mOnItemClickListener;

    public static Builder build(FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // The title gets no click listener, which is what gives it the smaller text size in
        // addItem.
        if (mTitle != null) {
            addItem(content, mTitle, Color.GRAY, null);
        }
        if (mDestructiveTitle != null) {
            addItem(content, mDestructiveTitle, Color.RED, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss is used instead of cancel, so onCancel and its listener do not run
                    // for this button. mOnDestructiveListener must be set whenever a destructive
                    // title is.
                    dismiss();
                    mOnDestructiveListener.onDestructive();
                }
            });
        }
        if (mOtherTitles != null) {
            for (int i = 0; i < mOtherTitles.size(); i++) {
                // Copied so each listener keeps its own index; with a title and a destructive
                // button present, the first other button still reports 0.
                final int pos = i;
                addItem(content, mOtherTitles.get(i), Color.BLACK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        mOnItemClickListener.onItemClick(pos);
                    }
                });
            }
        }
        if (mCancelTitle != null) {
            addItem(content, mCancelTitle, Color.BLACK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Using cancel rather than dismiss is what routes this button into onCancel.
                    getDialog().cancel();
                }
            });
        }

        Dialog dialog = new Dialog(mContext);
        // The title feature must be requested before setContentView, or Android rejects it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // Bottom gravity with full width and wrapped height places the dialog along the bottom
        // edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * 取消按钮、返回键和点外部都算取消
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // mOnCancelListener must be set before show, since every cancel path calls it.
        mOnCancelListener.onCancel();
    }

    /**
     * Items without a listener use 13sp text and clickable ones 17sp. All get 14dp padding
     * converted by DensityUtil.dip2px and span the full width.
     */
    private void addItem(LinearLayout content, String text, int color, View.OnClickListener listener) {
        int padding = DensityUtil.dip2px(mContext, 14);
        TextView item = new TextView(mContext);
        item.setText(text);
        item.setTextColor(color);
        item.setTextSize(listener == null ? 13 : 17);
        item.setGravity(Gravity.CENTER);
        item.setPadding(padding, padding, padding, padding);
        item.setOnClickListener(listener);
        content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        /**
         * Created eagerly, so one Builder configures exactly one fragment.
         */
        private final ActionSheetFragment fragment = new ActionSheetFragment();
        private String tag;

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        /**
         * 用来建对话框的 Context（页面所在的 Activity）
         */
        public Builder setContext(Context context) {
            fragment.mContext = context;
            return this;
        }

        public Builder setTitle(String title) {
            fragment.mTitle = title;
            return this;
        }

        public Builder setDestructiveTitle(String destructiveTitle) {
            fragment.mDestructiveTitle = destructiveTitle;
            return this;
        }

        public Builder setCancelTitle(String cancelTitle) {
            fragment.mCancelTitle = cancelTitle;
            return this;
        }

        /**
         * Tag under which the FragmentManager records the fragment; may stay null.
         */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setOtherTitles(List<String> otherTitles) {
            fragment.mOtherTitles = otherTitles;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            fragment.mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDestructiveListener(OnDestructiveListener listener) {
            fragment.mOnDestructiveListener = listener;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            fragment.mOnItemClickListener = listener;
            return this;
        }

        public void show() {
            // DialogFragment.show commits a transaction, so onCreateDialog runs after this returns
            // and reads the fields at that time.
            fragment.show(fragmentManager, tag);
        }
    }
}
