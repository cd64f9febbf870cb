/*
 * Wraps a status code and a message in a fastjson object; for example, build(0, "timeout") gives
 * statusCode 0 and msg "timeout".
 */
package com.pelronor;

import com.alibaba.fastjson.JSONObject;

/**
 * 生成返回给页面的请求错误信息
 */
public class HttpErrorBuilder {

    /**
     * @return {"statusCode":状态码,"msg":错误信息}
     */
    public static String build(int statusCode, String msg) {
        JSONObject error = new JSONObject();
        error.put("statusCode", statusCode);
        error.put("msg", msg);
        return error.toString();
    }
}
