package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * actionSheet 的参数
 */
public class UIActionSheetParam {

    /**
     * 标题
     */
    public String title;

    /**
     * 取消按钮文字
     */
    public String cancelTitle;

    /**
     * 红色的毁灭性按钮文字
     */
    public String destructiveTitle;

    /**
     * 其余按钮文字
     */
    public List<String> buttons;
}
