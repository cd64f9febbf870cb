package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * 邮件参数
 */
public class EmailBodyParam {
    /** 收件人 */
    public List<String> recipients;
    /** 附件路径（fs://） */
    public List<String> attachments;
    /** 正文 */
    public String body;
    /** 主题 */
    public String subject;
}
