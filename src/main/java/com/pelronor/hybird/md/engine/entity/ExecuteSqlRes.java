/*
 * Result of running SQL, sent back to the page as JSON text.
 */
package com.pelronor.hybird.md.engine.entity;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;

/**
 * 执行sql的结果，toString 为返回页面的JSON
 */
public class ExecuteSqlRes {
    private boolean status;
    private String msg;
    /** 查询结果（JSON文本） */
    private String data;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Gson reads the private fields directly, so status, msg and data become JSON keys without
        // getters, and by Gson's default a null msg or data is left out.
        return MDGsonUtil.getInstance().toJson(this);
    }
}
