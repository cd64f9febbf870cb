/*
 * One app-wide instance keeps the order JSON that getDate stores; getDateOrder parses that JSON,
 * so calling it before getDate throws instead of broadcasting.
 */
package com.pelronor.hybird.module.wx;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the client of WeChat Pay's order service (a billing service that is not rebuilt here).
 * It answers every order as unpaid: getDate keeps the order info, getDateOrder broadcasts
 * "action_getorderid" with the unpaid answer in extra "devicedata", genPayReq hands the request to the
 * WeChat API as it is (no signing: the signature would come from the order service).
 */
public class PayTool {
    private static PayTool instance;
    private final Context context;
    private String orderInfo;

    private PayTool(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PayTool getInstance(Context context) {
        if (instance == null) {
            instance = new PayTool(context);
        }
        return instance;
    }

    /**
     * 保存订单信息（页面传来的 JSON）
     */
    public void getDate(String info) {
        this.orderInfo = info;
    }

    /**
     * 查询订单：总是回答未支付
     */
    public void getDateOrder() throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("tradeState", "NOTPAY");
        answer.put("order", new JSONObject(orderInfo));
        Intent intent = new Intent("action_getorderid");
        intent.putExtra("devicedata", answer.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 当前时间（秒）
     */
    public long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    public void genPayReq(PayReq req) {
        WXAPIFactory.createWXAPI(context, req.appId).sendReq(req);
    }
}
