/*
 * Tests the weiXin and baiduMap modules of the bridge under Robolectric. WeChat replies are played
 * back by launching the SDK entry activities with a response bundle. The user-info and
 * token-refresh requests are pointed at a local HTTP server during the test and restored
 * afterwards. Location fixes come from the shadow location manager. call() returns the last script
 * right after sending, so only methods that answer during the call can be asserted on its result;
 * asynchronous answers need answerFromWeChat, TestApp.idle or awaitCallback first.
 */
package com.pelronor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdyhModule.JNIUtils;
import com.pelronor.hybird.module.wx.MDWeiXin;
import com.pelronor.mdmodule.wxapi.WXEntryActivity;
import com.pelronor.mdmodule.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    private MDMainActivity activity;
    private MDWebview web;

    @Before
    public void startRoot() {
        activity = TestApp.startRoot().get();
        web = TestApp.rootWebview(activity);
    }

    private String call(String module, String method, String param, String callbackId) {
        TestApp.call(web, module, method, param, callbackId);
        // This is whatever script ran last, which is the answer only for methods that reply during
        // the call.
        return callback();
    }

    /** The last callback script with its JSON data unescaped. */
    private String callback() {
        return TestApp.lastScript(web).replace("\\\"", "\"").replace("\\\\/", "/");
    }

    /** WeChat answering: it starts the wxapi activity with its intent carrying the response. */
    private void answerFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response writes its own fields into the bundle, the form the entry activity reads
        // back.
        resp.toBundle(bundle);
        // The extras beside the response bundle present the intent as coming from the
        // com.tencent.mm package; the constant and the checksum call are used as they stand.
        Intent intent = new Intent(activity, entry).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 0x28000000, "com.tencent.mm"));
        // setup runs the entry activity's lifecycle, and the activity must have finished itself
        // after handling the response; the idle then lets the engine post the callback.
        Activity wx = Robolectric.buildActivity(entry, intent).setup().get();
        assertTrue(wx.isFinishing());
        TestApp.idle();
    }

    @Test
    public void weiXin() throws Exception {
        // No WeChat app is installed under Robolectric, so installed must be false.
        assertTrue(call("weiXin", "isInstalled", "{}", "c1").contains("c1") && callback().contains("\"installed\":false"));

        call("weiXin", "auth", "{}", "c2");
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "CODE1";
        answerFromWeChat(WXEntryActivity.class, auth);
        // The auth response's code CODE1 must come back with status true.
        assertTrue(callback(), callback().contains("c2") && callback().contains("\"code\":\"CODE1\"") && callback().contains("\"status\":true"));

        call("weiXin", "payOrder", "{\"orderId\":\"p1\",\"nonceStr\":\"n\",\"sign\":\"s\"}", "c3");
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWeChat(WXPayEntryActivity.class, pay);
        // ERR_USER_CANCEL must be reported as status false together with its errCode, -2.
        assertTrue(callback(), callback().contains("c3") && callback().contains("\"status\":false") && callback().contains("\"errCode\":-2"));
        call("weiXin", "pay", "{\"orderId\":\"wx201\",\"package\":\"Sign=WXPay\",\"nonceStr\":\"n1\",\"timeStamp\":\"1700000000\",\"sign\":\"s1\"}", "c9");
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        answerFromWeChat(WXPayEntryActivity.class, paid);
        // A pay with ERR_OK must give exactly status true followed by errCode 0.
        assertTrue(callback(), callback().contains("c9") && callback().contains("{\"status\":true,\"errCode\":0}"));

        // getOrderId answers within the call, and its reply must contain NOTPAY.
        assertTrue(call("weiXin", "getOrderId", "{\"body\":\"b\"}", "c4"), callback().contains("c4") && callback().contains("NOTPAY"));

        call("weiXin", "shareText", "{\"text\":\"hi\",\"scene\":\"session\"}", "c5");
        // A default SendMessageToWX.Resp, with no error set, counts as success for shareText.
        answerFromWeChat(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertTrue(callback(), callback().contains("c5") && callback().contains("\"status\":true"));
        call("weiXin", "launchMiniProgram", "{\"userName\":\"gh_1\"}", "c6");
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "back";
        // The mini-program response's extMsg must be passed through unchanged.
        answerFromWeChat(WXEntryActivity.class, mini);
        assertTrue(callback(), callback().contains("c6") && callback().contains("\"extMsg\":\"back\""));
        // a local music file and a missing mini-program image are answered as failures
        assertTrue(call("weiXin", "shareMusic", "{\"scene\":\"session\",\"title\":\"t\",\"description\":\"d\",\"thumb\":\"t.png\",\"contentUrl\":\"/sdcard/a.mp3\"}", "c10"), callback().contains("c10") && callback().contains("\"8\""));
        // Both failures answer at once: the music share with the code "8" and the mini-program
        // share with "-1".
        assertTrue(call("weiXin", "miniProgramShare", "{\"webpageUrl\":\"http://h\",\"userName\":\"gh_1\",\"path\":\"p\",\"title\":\"t\",\"description\":\"d\",\"imgPath\":\"fs://none.png\"}", "c11"), callback().contains("c11") && callback().contains("\"-1\""));

        // Port 0 lets the system choose a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // =gone gets status 500 with length -1, which sends no body, so the module sees a
            // failed request.
            if (query.contains("=gone")) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // Order matters: =bad is checked first, so the refresh request with dynamicToken bad
            // also gets the 42001 error reply and not tokens.
            byte[] body = (query.contains("=bad") ? "{\"errcode\":42001,\"errmsg\":\"expired\"}"
                    : query.contains("refresh_token") ? "{\"access_token\":\"a2\",\"openid\":\"o2\"}"
                    : "{\"openid\":\"" + query.replaceAll(".*openid=", "") + "\",\"nickname\":\"nick\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The original URLs are saved so the finally block can restore these static fields for
        // later tests.
        String userInfoUrl = MDWeiXin.GetUserInfo;
        String refreshUrl = MDWeiXin.GetRefresh;
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Only the host changes to the local server; the placeholders stay for the module to
            // fill in.
            MDWeiXin.GetUserInfo = local + "/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
            MDWeiXin.GetRefresh = local + "/refresh?appid=APPID&refresh_token=REFRESH_TOKEN";
            // TestApp.call is used directly because the reply arrives only after the HTTP request,
            // so call() would read a stale script.
            TestApp.call(web, "weiXin", "getUserInfo", "{\"accessToken\":\"t\",\"openId\":\"o1\"}", "c7");
            awaitCallback("c7");
            assertTrue(callback(), callback().contains("\"openid\":\"o1\"") && callback().contains("\"nickname\":\"nick\""));
            TestApp.call(web, "weiXin", "refreshToken", "{\"dynamicToken\":\"r1\"}", "c8");
            awaitCallback("c8");
            // The server's access_token and openid must come back renamed to accessToken and
            // openId.
            assertTrue(callback(), callback().contains("\"accessToken\":\"a2\"") && callback().contains("\"openId\":\"o2\""));
            // an error reply is no success
            TestApp.call(web, "weiXin", "getUserInfo", "{\"accessToken\":\"bad\",\"openId\":\"o1\"}", "c12");
            awaitCallback("c12");
            assertTrue(callback(), callback().contains("42001") && !callback().contains("\"status\":true"));
            TestApp.call(web, "weiXin", "refreshToken", "{\"dynamicToken\":\"bad\"}", "c13");
            awaitCallback("c13");
            assertTrue(callback(), callback().contains("42001") && !callback().contains("\"status\":true"));
            // gone makes the server fail with status 500, which must be reported as "-1".
            TestApp.call(web, "weiXin", "getUserInfo", "{\"accessToken\":\"gone\",\"openId\":\"o1\"}", "c14");
            awaitCallback("c14");
            assertTrue(callback(), callback().contains("c14") && callback().contains("\"-1\""));
        } finally {
            MDWeiXin.GetUserInfo = userInfoUrl;
            MDWeiXin.GetRefresh = refreshUrl;
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void awaitCallback(String callbackId) throws InterruptedException {
        // Polls up to 100 times 50 ms, about 5 s, idling the looper each round; on timeout it
        // returns quietly and leaves the next assertion to fail.
        for (int i = 0; i < 100 && !callback().contains(callbackId); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
    }

    @Test
    public void baiduLocation() {
        // This class grants no permissions in setup, so location access is granted here.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Before any fix exists, getEncryptloc answers at once with a text error.
        assertTrue(call("baiduMap", "getEncryptloc", "{}", "e0").contains("请先调用定位功能"));

        call("baiduMap", "startLocation", "{\"continueTimes\":2}", "s1");
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.5, 114.25));
        TestApp.idle();
        assertTrue(!callback().contains("s1")); // continueTimes 2: the first fix is only buffered
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.5, 114.25));
        TestApp.idle();
        // The second fix, from the network provider, releases the callback with locationType
        // NetWork and that fix's latitude.
        assertTrue(callback(), callback().contains("s1") && callback().contains("\"locationType\":\"NetWork\"") && callback().contains("\"lat\":30.5"));

        // the files folder under Robolectric is not /data/user/0/...: code 2
        for (String id : new String[]{"e1", "e2"}) { // asked twice, the same content
            call("baiduMap", "getEncryptloc", "{}", id);
            // The expected values are built with JNIUtils.encryptString on the plain text:
            // longitude before latitude, and a content string with probability 0, code 2 and the
            // files path as the reason.
            assertTrue(callback(), callback().contains(id) && callback().contains("\"encryptloc\":\"" + JNIUtils.encryptString("114.25,30.5") + "\"")
                    && callback().contains("\"encryptLocContent\":\"" + JNIUtils.encryptString("lon=114.25&lat=30.5&probability=0&code=2&reason=应用地址异常:"
                    + activity.getFilesDir().getPath()) + "\""));
        }

        call("baiduMap", "stopLocation", "{}", "s2");
        // This fix arrives after stopLocation and must not replace the stored one.
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.0, 115.0));
        TestApp.idle();
        // getLocation reports the last fix before the stop: latitude 30.5 from the network
        // provider.
        assertTrue(call("baiduMap", "getLocation", "{}", "g1").contains("g1") && callback().contains("\"lat\":30.5") && callback().contains("\"locationType\":\"NetWork\""));

        // no params: continueTimes 0 and autoStop, so it stops after the first fix
        call("baiduMap", "startLocation", "", "s3");
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.0, 116.0));
        TestApp.idle();
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.0, 117.0));
        TestApp.idle();
        // Only the first fix, latitude 32, reaches the page; the later 33 would show if updates
        // had kept running.
        assertTrue(callback(), callback().contains("s3") && callback().contains("\"lat\":32"));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix time is wall-clock time taken when the fix is built.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
