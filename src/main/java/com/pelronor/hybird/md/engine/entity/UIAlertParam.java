package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * alert / confirm / permissionAlert 的参数
 */
public class UIAlertParam {

    /**
     * 标题
     */
    public String title;

    /**
     * 内容
     */
    public String msg;

    /**
     * 按钮文字，从左到右
     */
    public List<String> buttons;

    /**
     * 是否可以点返回键或对话框外关闭
     */
    public boolean cancelAble;
}
