package com.pelronor.hybird.md.engine.entity;

/**
 * prompt 的参数：对话框加一个输入框
 */
public class UIPromptParam extends UIAlertParam {

    /**
     * 输入框的默认文字
     */
    public String text;

    /**
     * 输入类型：text（默认）、password、number
     */
    public String type;
}
