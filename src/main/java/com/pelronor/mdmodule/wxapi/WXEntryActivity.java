/*
 * Receives WeChat SDK callbacks. Each launch or new intent goes to an IWXAPI built from the
 * "weiXin" config, and the activity finishes right after handling it. onResp builds a base JSON of
 * status and errCode, adds the fields for the response type and sends it as a local broadcast. The
 * static helpers createApi, answerOf and sendAnswer are shared with WXPayEntryActivity, which
 * inherits onCreate and onNewIntent.
 */
package com.pelronor.mdmodule.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信分享、登录授权、打开小程序的结果回到这里，以本地广播（"share"、"auth"、"launchmini"，
 * extra "devicedata" 为结果 JSON）交给 MDWeiXin
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = createApi(this);
        // handleIntent returns false when it cannot handle the intent; the activity then finishes
        // at once instead of waiting for an onReq or onResp that will not come.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the re-delivered intent rather than the one that first
        // created the activity.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        try {
            JSONObject answer = answerOf(resp);
            // Unlisted response types are never broadcast, but the activity still finishes below.
            switch (resp.getType()) {
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    sendAnswer(this, "share", answer);
                    break;
                case ConstantsAPI.COMMAND_SENDAUTH:
                    // The cast depends on the type check above; code and state are added to the
                    // shared status and errCode.
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    answer.put("code", authResp.code);
                    answer.put("state", authResp.state);
                    sendAnswer(this, "auth", answer);
                    break;
                case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                    answer.put("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
                    sendAnswer(this, "launchmini", answer);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when building the JSON threw, so on that path nothing is broadcast but the
        // activity still closes.
        finish();
    }

    /**
     * 用配置 "weiXin" 的 apiKey 创建微信 API
     */
    static IWXAPI createApi(Context context) {
        // appId stays null when the config is missing, empty or not JSON, and the API is still
        // created with that null.
        String appId = null;
        String thirdConfigInfo = MDModlueUtil.getThirdConfigInfo("weiXin", context);
        if (!MDTextUtil.isEmpty(thirdConfigInfo)) {
            try {
                appId = new JSONObject(thirdConfigInfo).optString("apiKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Passing false as the last argument turns off WeChat's signature check.
        return WXAPIFactory.createWXAPI(context, appId, false);
    }

    /**
     * status 为是否成功，errCode 为微信的错误码（0 成功，-2 用户取消，-3 发送失败，-4 授权拒绝…）
     */
    static JSONObject answerOf(BaseResp resp) throws JSONException {
        JSONObject answer = new JSONObject();
        // status is true only for ERR_OK. For example, a cancel with errCode -2 gives
        // {"status":false,"errCode":-2}.
        answer.put("status", resp.errCode == BaseResp.ErrCode.ERR_OK);
        answer.put("errCode", resp.errCode);
        return answer;
    }

    static void sendAnswer(Context context, String action, JSONObject answer) {
        // The action string is the broadcast action. Only receivers registered for it on this
        // process's LocalBroadcastManager get the result.
        Intent intent = new Intent(action);
        intent.putExtra("devicedata", answer.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
