/*
 * Reuses the parent's intent handling and helpers and overrides only onResp. Payment responses are
 * broadcast with just status and errCode.
 */
package com.pelronor.mdmodule.wxapi;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONException;

/**
 * 微信支付的结果回到这里，以本地广播 "pay"（extra "devicedata" 为结果 JSON）交给 MDWeiXin
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type is dropped without a broadcast, and the activity closes either
        // way.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            try {
                sendAnswer(this, "pay", answerOf(resp));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
