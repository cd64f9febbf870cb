/*
 * Connects calls from the hybrid webview to the WeChat Open SDK. It covers sharing text, images,
 * music, video, web pages and mini-program cards, launching mini programs, payment, OAuth login,
 * and fetching tokens and user profiles over HTTP. Each public method takes a JSON string and a
 * callback id, stores that id in a per-feature field, and prepares the process-wide IWXAPI through
 * initWeixinShare before sending a request. Results come back in one of two ways. Local broadcasts
 * ("share", "pay", "auth", "launchmini", "action_getorderid") reach myReceive, which forwards the
 * "devicedata" extra to the stored callback id. Otherwise, worker threads fetch JSON with
 * getDataByHttpUrlGET and answer through handleCallback. Errors found before sending are reported
 * as numeric codes by getRet, gethandleToken or handleisInstalled, and clean unregisters every
 * receiver this instance created.
 */
package com.pelronor.hybird.module.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webview bridge module; each instance keeps its own receivers and callback ids, but the SDK
 * handle and credentials are static and shared by all instances.
 */
public class MDWeiXin extends MDModule {
	/**
	 * Static, so the first instance to call initWeixinShare fixes the app id for the whole
	 * process; later instances reuse this handle without reading config again.
	 */
	private static IWXAPI wxApi;
	private myReceive mReceiveShare;
	private myReceive mReceivePay;
	/**
	 * Static credentials read from the "weiXin" third-party config: "apiKey", "apiSecret" and
	 * "payMchId". They stay null until initWeixinShare first runs.
	 */
	private static String weixinAppId;
	private static String apiSecret;
	private static String wxmchId;
	/**
	 * Callback ids are stored per feature and overwritten on every call, so a broadcast that
	 * arrives late is delivered to whichever id was stored most recently.
	 */
	private String shareCallback;
	private String payCallback;
	private String getOrderIdCallback;
	private myReceive getOrderIdRecver;
	private myReceive getAuthReceiver;
	private String getAuthCallback;
	private String getTokenCallback;
	/**
	 * Holds the most recently started HTTP worker; handleCallback and clean reset it to null.
	 */
	private Thread nowThread;
	/**
	 * Hand-off slot for the worker runnables. Each runnable copies it into a final field when
	 * constructed, so it must be assigned before the runnable is created.
	 */
	private String pubUrl;
	private String getUserInfoCallback;
	private String refreshTokenCallback;
	private myReceive lauchminiReceiver;
	private String lanchminiCallback;
	/**
	 * URL templates whose upper-case placeholder tokens are swapped with String.replace; for
	 * example, getUserInfo replaces ACCESS_TOKEN and OPENID.
	 */
	public static String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
	public static String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
	public static String GetRefresh = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN";
	public MDWeiXin(Context context, MDWebview webview) {
		super(context, webview);
	}
	/**
	 * Lazily creates the shared IWXAPI and runs only while wxApi is null. If the config is empty
	 * or is not valid JSON, the handle is still created with whatever weixinAppId holds at that
	 * point (null on first use). optString yields "" for any missing key.
	 */
	private void initWeixinShare() {
		if (wxApi == null) {
			String thirdConfigInfo = MDModlueUtil.getThirdConfigInfo("weiXin", mContext);
			if (!TextUtils.isEmpty(thirdConfigInfo)) {
				try {
					JSONObject ob = new JSONObject(thirdConfigInfo);
					weixinAppId = ob.optString("apiKey");
					apiSecret = ob.optString("apiSecret");
					wxmchId = ob.optString("payMchId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// registerApp runs right after creation, so every later sendReq goes out under this
			// app id.
			wxApi = WXAPIFactory.createWXAPI(mContext, weixinAppId);
			wxApi.registerApp(weixinAppId);
		}
	}
	
	/**
	 * The null check makes registration happen once per instance, so repeated share calls do not
	 * stack receivers on the "share" action.
	 */
	public void registShareRevicer(){
		if(mReceiveShare==null){
			mReceiveShare = new myReceive();
			IntentFilter filter = new IntentFilter("share");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiveShare,filter);
		}
	}
	public void registLaunchminiRevicer(){
		if(lauchminiReceiver==null){
			lauchminiReceiver =new myReceive();
			IntentFilter filter= new IntentFilter("launchmini");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(lauchminiReceiver, filter);
		}
	}
	/**
	 * Reports through both the callback and the return value. The not-installed case passes code
	 * 1, which has no case in handleisInstalled, so its error object is "{}" and only
	 * "installed":false carries the answer.
	 */
	public boolean isInstalled(String info,String callback){
		boolean flag =false;
		this.initWeixinShare();
		if(wxApi.isWXAppInstalled()){
			handleisInstalled(callback,true,0);
			flag =true;
		}else{
			handleisInstalled(callback,false,1);
			flag =false;
		}
		return flag;
		
	}
	/**
	 * The callback id is stored before the empty check. The result arrives later through the
	 * "launchmini" broadcast.
	 */
	public void launchMiniProgram(String info,String callback){
		lanchminiCallback =callback;
		if(MDTextUtil.isEmpty(info)){
			return;
		}
		initWeixinShare();
		registLaunchminiRevicer();
		try {
			JSONObject obj = new JSONObject(info);
			// userName is required: if it is missing, getString throws, the catch swallows it, and
			// no request or callback follows. miniprogramType defaults to 0 through optInt.
			String username =obj.getString("userName");
			String path =obj.optString("path");
			int miniprogramtype =obj.optInt("miniprogramType");
			WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
			 req.userName = username; // 填小程序原始id
			 req.path = path;////拉起小程序页面的可带参路径，不填默认拉起小程序首页
			 req.miniprogramType = miniprogramtype;// 可选打开 开发版，体验版和正式版
			 wxApi.sendReq(req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the other share methods, this one registers the receiver before checking for empty
	 * input. Its only result path is the "share" broadcast, so a parse error produces no callback
	 * at all.
	 */
	public void shareText(String info, String callback) {
		shareCallback = callback;
		registShareRevicer();
		if(MDTextUtil.isEmpty(info)){
			return;
		}
		initWeixinShare();
		try {
			JSONObject obj = new JSONObject(info);
			String text = obj.getString("text");//text String 是 需要分享的文本
			// Any scene other than the three listed leaves req.scene unassigned in the branch
			// below.
			String scene = obj.optString("scene", "friendcircle");//scene String 否 分享场景,"friendcircle" | "session" |"favorite", 默认为"friendcircle"
			// getString never returns null, so in practice this check only catches an empty
			// "text".
			if (text == null || text.length() == 0) {
				return;
			}
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = text;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Prefixes the type tag to the current millis so each request carries a distinct
			// transaction string.
			req.transaction = buildTransaction("textshare");
			req.message = msg;
			if (scene.equals("friendcircle")) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else if (scene.equals("session")) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else if (scene.equals("favorite")) {
				req.scene = SendMessageToWX.Req.WXSceneFavorite;
			}
			wxApi.sendReq(req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes one of two paths. An http(s) contentUrl is downloaded and sent from a worker thread.
	 * Anything else is treated as a local path: the bitmap comes from "thumb" and contentUrl is
	 * set as the image path.
	 */
	public void shareImage(String info, final String callback) {
		shareCallback = callback;
		if (TextUtils.isEmpty(info)) {
			return;
		}
		initWeixinShare();
		registShareRevicer();
		try {
			JSONObject obj = new JSONObject(info);
			
			final String path = obj.optString("contentUrl");
			
			// "scene" and "thumb" are required here (getString), unlike shareText, which defaults
			// the scene.
			final String type = obj.getString("scene");
			
			final String thumb = obj.getString("thumb");
			// The worker is always built, but it is started only when contentUrl contains an
			// http(s) scheme.
			final Thread thread =new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL url=new URL(path);
						InputStream urlStream = url.openStream();
						Bitmap bmp = BitmapFactory.decodeStream(urlStream);
						urlStream.close();
						WXImageObject imgObj = new WXImageObject(bmp);
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;
						// The 120x150 thumbnail is made before bmp is recycled, because scaling
						// needs the source pixels.
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 150, true);
						bmp.recycle();
						msg.thumbData = bmpByteArray(thumbBmp, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("image");
						req.message = msg;
						if (type.equals("friendcircle")) {
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
						} else if (type.equals("session")) {
							req.scene = SendMessageToWX.Req.WXSceneSession;
						} else if (type.equals("favorite")) {
							req.scene = SendMessageToWX.Req.WXSceneFavorite;
						}
						// If sendReq returns false, the caller gets code 3 at once; if it returns
						// true, the outcome arrives later through the "share" broadcast.
						boolean b=wxApi.sendReq(req);
						if(!b){
							getRet(callback, false, 3);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			if (path.contains("http://") || path.contains("https://")) {
				thread.start();
			} else {
				// On the local path the bitmap is decoded from "thumb", not from contentUrl.
				InputStream inputStream = MDModlueUtil.getPathStream(thumb, mContext);
				if (inputStream != null) {
					Bitmap bmp = BitmapFactory.decodeStream(inputStream);
					WXImageObject imgObj = new WXImageObject(bmp);
					imgObj.setImagePath(path);
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 150, true);
					bmp.recycle();
					msg.thumbData = bmpByteArray(thumbBmp, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("img");
					req.message = msg;
					if (type.equals("friendcircle")) {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					} else if (type.equals("session")) {
						req.scene = SendMessageToWX.Req.WXSceneSession;
					} else if (type.equals("favorite")) {
						req.scene = SendMessageToWX.Req.WXSceneFavorite;
					}
					boolean b =wxApi.sendReq(req);
					if(!b){
						getRet(callback, false, 3);
					}
					if (inputStream != null) {
						inputStream.close();
					}
				}else{
					// Code -1 means the thumb path could not be opened.
					getRet(callback, false, -1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void shareMusic(String info, String callback) {
		shareCallback = callback;
		if (TextUtils.isEmpty(info)) {
			return;
		}
		initWeixinShare();
		registShareRevicer();
		try {
			JSONObject obj = new JSONObject(info);
			String scene = obj.getString("scene");
			String title = obj.getString("title");
			String description = obj.getString("description");
			String thumb = obj.getString("thumb");
			String contentUrl = obj.getString("contentUrl");
			if (!contentUrl.contains("http://") && !contentUrl.contains("https://")) {
				if (contentUrl.contains("fs://") || contentUrl.contains("wgt://")) {
					String realFilePath = MDModlueUtil.getRealFilePath(contentUrl, mContext.getApplicationContext());
					File file = new File(realFilePath);
					if (!file.exists()) {
						getRet(callback, false, -1);
						return;
					}
				}
				getRet(callback, false, 8);
			}else{
				WXMusicObject music = new WXMusicObject();
				music.musicUrl = contentUrl;
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = music;
				msg.title = title;
				msg.description = description;
				// A remote thumb is refused with code 8, since only locally readable thumbnails
				// are decoded here.
				if (!thumb.contains("http://") && !thumb.contains("https://")) {
					InputStream inputStream = MDModlueUtil.getPathStream(thumb, mContext);
					if (inputStream != null) {
						Bitmap bmp = BitmapFactory.decodeStream(inputStream);
						// Music thumbnails are scaled to 150x150, while video and web page
						// thumbnails use 120x120.
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
						msg.thumbData = bmpByteArray(thumbBmp, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("music");
						req.message = msg;
						if (scene.equals("friendcircle")) {
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
						} else if (scene.equals("session")) {
							req.scene = SendMessageToWX.Req.WXSceneSession;
						} else if (scene.equals("favorite")) {
							req.scene = SendMessageToWX.Req.WXSceneFavorite;
						}
						boolean b =wxApi.sendReq(req);
						if(b==false){
							getRet(callback, false, 3);
						}
						if (inputStream != null) {
							inputStream.close();
						}
					} else {
						getRet(callback, false, -1);
					}
				} else {
					getRet(callback, false, 8);
				}
			}
		} catch (Exception e) {
			getRet(callback, false, -1);
		}
	}

	public void shareVideo(String info, String callback) {
		shareCallback = callback;
		if (TextUtils.isEmpty(info)) {
			return;
		}
		initWeixinShare();
		registShareRevicer();
		try {
			JSONObject obj = new JSONObject(info);
			String scene = obj.getString("scene");
			String title = obj.getString("title");
			String description = obj.getString("description");
			String thumb = obj.getString("thumb");
			String contentUrl = obj.getString("contentUrl");
			if (!contentUrl.contains("http://") && !contentUrl.contains("https://")) {
				if (contentUrl.contains("fs://") || contentUrl.contains("wgt://")) {
					getRet(callback, false, 8);
				}
			}else{
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = contentUrl;
			WXMediaMessage msg = new WXMediaMessage(video);
			msg.title = title;
			msg.description = description;
			
			if (!thumb.contains("http://") && !thumb.contains("https://")) {
				InputStream inputStream = MDModlueUtil.getPathStream(thumb, mContext);
				if (inputStream != null) {
					Bitmap bmp = BitmapFactory.decodeStream(inputStream);
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
					msg.thumbData = bmpByteArray(thumbBmp, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("video");
					req.message = msg;
					if (scene.equals("friendcircle")) {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					} else if (scene.equals("session")) {
						req.scene = SendMessageToWX.Req.WXSceneSession;
					} else if (scene.equals("favorite")) {
						req.scene = SendMessageToWX.Req.WXSceneFavorite;
					}
					boolean b =wxApi.sendReq(req);
					if(!b){
						getRet(callback, false, 3);
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} else {
					getRet(callback, false, -1);
				}
			} else {
				getRet(callback, false, 8);
			}
			}
		} catch (Exception e) {
		}
	}

	public void shareWebpage(String info, String callback) {
		shareCallback = callback;
		if(MDTextUtil.isEmpty(info)){
			return;
		}
		initWeixinShare();
		registShareRevicer();
		try {
			JSONObject obj = new JSONObject(info);
			String scene = obj.getString("scene");
			String title = obj.getString("title");
			String description = obj.getString("description");
			String thumb = obj.getString("thumb");
			String contentUrl = obj.getString("contentUrl");
			if (!contentUrl.contains("http://") && !contentUrl.contains("https://")) {
				if (contentUrl.contains("fs://") || contentUrl.contains("wgt://")) {
					getRet(callback, false, 8);
					return;
				}
			}else{
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = contentUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			
			// Remote thumbnails are refused here before any stream is opened.
			if (thumb.contains("http://") || thumb.contains("https://")) {
				getRet(callback, false, 8);
				return;
			} else {
				InputStream inputStream = MDModlueUtil.getPathStream(thumb, mContext);
				if (inputStream != null) {
					Bitmap bmp = BitmapFactory.decodeStream(inputStream);
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
					msg.thumbData = bmpByteArray(thumbBmp, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					if (scene.equals("friendcircle")) {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					} else if (scene.equals("session")) {
						req.scene = SendMessageToWX.Req.WXSceneSession;
					} else if (scene.equals("favorite")) {
						req.scene = SendMessageToWX.Req.WXSceneFavorite;
					}
					boolean b =wxApi.sendReq(req);
					if(!b){
						getRet(callback, false, 3);
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} else {
					getRet(callback, false, -1);
				}
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a mini-program card and always sends it to a chat session, whatever the input says.
	 * Every field except miniprogramType is required. If the image cannot be opened or decoded,
	 * scaling throws on the null bitmap, and the catch reports that as -1.
	 */
	public void miniProgramShare(String info, String callback) {
		shareCallback = callback;
		if (TextUtils.isEmpty(info)) {
			return;
		}
		initWeixinShare();
		registShareRevicer();
		try {
			JSONObject obj = new JSONObject(info);
			String webpageUrl = obj.getString("webpageUrl");
			int miniprogramType = obj.optInt("miniprogramType");
			String userName = obj.getString("userName");
			String path = obj.getString("path");
			String title = obj.getString("title");
			String description = obj.getString("description");
			String imgPath = obj.getString("imgPath");
			WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
			miniProgramObj.webpageUrl = webpageUrl;// 兼容低版本的网页链接
			miniProgramObj.miniprogramType = miniprogramType;// 正式版:0，测试版:1，体验版:2
			miniProgramObj.userName = userName;     // 小程序原始id
			miniProgramObj.path = path;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
			WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
			msg.title = title; // 小程序消息title
			msg.description = description; // 小程序消息desc
			InputStream pathStream = MDModlueUtil.getPathStream(imgPath, mContext);
			// Decoding happens before the stream is closed; the stream is closed right after,
			// because only the decoded bitmap is needed.
			Bitmap image = BitmapFactory.decodeStream(pathStream);
			if (pathStream != null) {
				pathStream.close();
			}
			Bitmap imagethumb = Bitmap.createScaledBitmap(image, 120, 120,
			true);
			msg.thumbData = bmpByteArray(imagethumb, true); // 小程序消息缩略图
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("miniProgram");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession; // 分享到会话
			wxApi.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
			getRet(callback, false, -1);
		}
		
	}

	/**
	 * Sends a prepared payment and expects the final result through the "pay" broadcast. appId and
	 * partnerId always come from config, never from the input. The prepay id is read from the
	 * "orderId" key of the parsed map.
	 */
	public void pay(String info, String callback) {
		this.payCallback = callback;
		try {
			// Empty input is logged and ends the call before the SDK is initialized or the
			// receiver is registered.
			if (MDTextUtil.isEmpty(info)) {
				MDModlueUtil.log("参数为空！");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		initWeixinShare();
		if (mReceivePay == null) {
			mReceivePay = new myReceive();
			IntentFilter filter = new IntentFilter("pay");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceivePay,filter);
		}
		try {
			// Every field is read from a String map, so keys missing from the JSON become null
			// fields on the PayReq.
			HashMap<String, String> orderInfo = MDGsonUtil.jsonToMap(info);
			PayReq req = new PayReq();
			req.appId = weixinAppId;
			req.partnerId = wxmchId;
			req.prepayId = orderInfo.get("orderId");
			req.packageValue = orderInfo.get("package");
			req.nonceStr = orderInfo.get("nonceStr");
			req.timeStamp = orderInfo.get("timeStamp");
			req.sign = orderInfo.get("sign");
			wxApi.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Produces a tag plus the current millis; for example, type "music" at millis 12345 gives
	 * "music12345". A null type gives the millis alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Encodes as PNG, where the quality value 100 has no effect because PNG is lossless. Every
	 * caller passes needRecycle true, so the thumbnail bitmap is freed once its bytes are taken.
	 */
	private byte[] bmpByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts OAuth with the snsapi_userinfo scope and a fixed state string. The authorization code
	 * comes back in the "auth" broadcast's "devicedata", and the page is expected to pass it on to
	 * getToken.
	 */
	public void auth(String info, String callback) {
		initWeixinShare();
		if(getAuthReceiver==null){
			getAuthReceiver = new myReceive();
			IntentFilter filter = new IntentFilter("auth");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(getAuthReceiver,filter);
		}
		getAuthCallback = callback;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		wxApi.sendReq(req);
	}

	/**
	 * Exchanges an authorization code for tokens. The URL is built from the static app id and
	 * secret, so initWeixinShare must have loaded the config first. A missing "code" key throws
	 * and is reported through gethandleToken with code 3.
	 */
	public void getToken(String info, String callback) {
		initWeixinShare();
		getTokenCallback = callback;
		if(MDTextUtil.isEmpty(info)){
			return;
		}
		try {
			JSONObject obj = new JSONObject(info);
			String code = obj.getString("code");
			String tokenRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + weixinAppId + "&secret="
					+ apiSecret + "&code=" + code + "&grant_type=authorization_code";
			if (tokenRequest==null) {
				gethandleToken(callback, false, null, -1);
			}else{
				// pubUrl is set before the runnable is constructed, because getTokenRunnable
				// captures it in its field initializer.
				pubUrl =tokenRequest;
				nowThread =new Thread(new getTokenRunnable());
				nowThread.start();
			}
		} catch (Exception e) {
			gethandleToken(callback, false, null, 3);
		}
	}
	/**
	 * Blocking GET that must run off the main thread. It returns the body only for HTTP 200 and
	 * returns null for any other status or an IO error. The body is turned into text with
	 * ByteArrayOutputStream.toString, which uses the platform default charset.
	 */
	public static String getDataByHttpUrlGET(String path) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		String info = null;
		URL url;
		try {
			url = new URL(path);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			MDModlueUtil.log("connection.getResponseCode()..............."+connection.getResponseCode());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				byte[] buffer = new byte[1024];
				int len;
				// Reads in 1 KB chunks until read returns -1, collecting everything in memory
				// before turning it into a string.
				while ((len = bis.read(buffer)) != -1) {
					content.write(buffer, 0, len);
				}
				info = content.toString();
				inputStream.close();
				bis.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
	/**
	 * Fetches the profile for an access token and openId on a worker thread. The callback id is
	 * stored only after the empty check, and a missing key ends the call silently with no
	 * callback.
	 */
	public void getUserInfo(String info, String callback) {
		if (MDTextUtil.isEmpty(info)) {
			return;
		}
		getUserInfoCallback =callback;
		initWeixinShare();
		try {
			JSONObject object = new JSONObject(info);
			String accessToken =object.getString("accessToken");
			String openId =object.getString("openId");
			// Example: accessToken "t1" and openId "o1" turn the template into
			// "...userinfo?access_token=t1&openid=o1".
			pubUrl = GetUserInfo.replace("ACCESS_TOKEN",accessToken).replace("OPENID",openId);
			nowThread =new Thread(new getUserInfoRunnable());
			nowThread.start();
		} catch (Exception e) {
		}
	}
	/**
	 * The JS-facing "dynamicToken" is the refresh token; it is substituted into GetRefresh
	 * alongside the static app id. It matches the "dynamicToken" key returned by getToken.
	 */
	public void refreshToken(String info, String callback) {
		if (MDTextUtil.isEmpty(info)) {
			return;
		}
		refreshTokenCallback=callback;
		initWeixinShare();
		try {
			JSONObject object =new JSONObject(info);
			String dynamicToken =object.getString("dynamicToken");
			pubUrl =GetRefresh.replace("APPID",weixinAppId).replace("REFRESH_TOKEN",dynamicToken);
			nowThread =new Thread(new refreshTokenRunnable());
			nowThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Captures pubUrl when constructed, so a later call that reassigns pubUrl does not change this
	 * worker's URL. A null response makes the JSONObject constructor throw, which is reported as
	 * getRet -1.
	 */
	class refreshTokenRunnable implements Runnable{
		private final String url = pubUrl;
		@Override
		public void run() {
			String dataByHttpUrlGET = getDataByHttpUrlGET(url);
			JSONObject callbackObj;
			try {
				callbackObj = new JSONObject(dataByHttpUrlGET);
				JSONObject dataOjb = new JSONObject();
				// Success is judged by the absence of "errcode": optString returns "" when the key
				// is missing.
				if (MDTextUtil.isEmpty(callbackObj.optString("errcode"))) {
					String access_token = callbackObj.optString("access_token");
					String expires_in = callbackObj.optString("expires_in");
					String refresh_token = callbackObj.optString("refresh_token");
					String openid = callbackObj.optString("openid");
					String scope = callbackObj.optString("scope");
					dataOjb.put("status", true);
					dataOjb.put("accessToken", access_token);
					dataOjb.put("dynamicToken", refresh_token);
					dataOjb.put("expires", expires_in);
					dataOjb.put("openId", openid);
				}else{
					String errcode = callbackObj.optString("errcode");
					String errmsg = callbackObj.optString("errmsg");
					dataOjb.put("code", errcode);
					dataOjb.put("errmsg", errmsg);
				}
				handleCallback(refreshTokenCallback, dataOjb.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
				getRet(refreshTokenCallback, false, -1);
			}
		}
	}
	/**
	 * Same capture and error handling as refreshTokenRunnable. On success the callback gets
	 * openid, nickname, sex, headimgurl, privilege and unionid along with status true.
	 */
	class getUserInfoRunnable implements Runnable{
		private final String url = pubUrl;
		@Override
		public void run() {
			String dataByHttpUrlGET = getDataByHttpUrlGET(url);
			JSONObject callbackObj;
			try {
				callbackObj = new JSONObject(dataByHttpUrlGET);
				JSONObject dataOjb = new JSONObject();
				if (MDTextUtil.isEmpty(callbackObj.optString("errcode"))) {
				JSONArray privilege;
				try {
					String openid = callbackObj.optString("openid");
					String nickname = callbackObj.optString("nickname");
					int sex = callbackObj.optInt("sex");
					String privince = callbackObj.optString("province");
					String city = callbackObj.optString("city");
					String country = callbackObj.optString("country");
					String headimgurl = callbackObj.optString("headimgurl");
					privilege = callbackObj.optJSONArray("privilege");
					String unionid = callbackObj.optString("unionid");
					dataOjb.put("status", true);
					dataOjb.put("openid", openid);
					dataOjb.put("nickname", nickname);
					dataOjb.put("sex", sex);
					dataOjb.put("headimgurl", headimgurl);
					// privilege may be null if the response lacks it. JSONObject.put with a null
					// value removes the key instead of storing it.
					dataOjb.put("privilege", privilege);
					dataOjb.put("unionid", unionid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				}else{
					String errcode = callbackObj.optString("errcode");
					String errmsg = callbackObj.optString("errmsg");
					dataOjb.put("code", errcode);
					dataOjb.put("errmsg", errmsg);
				}
				handleCallback(getUserInfoCallback, dataOjb.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
				getRet(getUserInfoCallback, false, -1);
			}
		}
	}
	/**
	 * Counts any non-null body as success. Whether it holds an "errcode" is decided in
	 * gethandleToken; -1 applies only when the fetch returned null.
	 */
	class getTokenRunnable implements Runnable{
		private final String url = pubUrl;
		@Override
		public void run() {
			String dataByHttpUrlGET = getDataByHttpUrlGET(url);
			gethandleToken(getTokenCallback, dataByHttpUrlGET != null, dataByHttpUrlGET, -1);
		}
	}
	/**
	 * Registers on the application context's LocalBroadcastManager; clean unregisters it from the
	 * same manager. It then calls PayTool's getDate(info) followed by getDateOrder(), in that
	 * order, and the order id arrives through the "action_getorderid" broadcast.
	 */
	public void getOrderId(String info ,String callback){
		this.getOrderIdCallback = callback;
		if(TextUtils.isEmpty(info)){
			MDModlueUtil.log("参数不能为空！");
			return;
		}
		// The filter is built on every call, but it is used only the first time, when the receiver
		// is created.
		IntentFilter filter= new IntentFilter("action_getorderid");
		if(getOrderIdRecver==null){
			getOrderIdRecver =new myReceive();
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(getOrderIdRecver, filter);
		}
		try {
			PayTool.getInstance(mContext).getDate(info);
			PayTool.getInstance(mContext).getDateOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Like pay, but it reads the JSON directly with defaults: apiKey falls back to the config app
	 * id, package to "Sign=WXPay", mchId to the config mch id, and timeStamp to
	 * PayTool.genTimeStamp(). Unlike pay, it registers the "pay" receiver before checking for
	 * empty input.
	 */
	public void payOrder(String info,String callback){
		this.payCallback =callback;
		initWeixinShare();
		if (mReceivePay == null) {
			mReceivePay = new myReceive();
			IntentFilter filter = new IntentFilter("pay");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceivePay,filter);
		}
		if(TextUtils.isEmpty(info)){
			MDModlueUtil.log("参数不能为空！");
			return;
		}
		try {
			PayReq req = new PayReq();
			
			JSONObject orderInfo = new JSONObject(info);
			String appId = orderInfo.optString("apiKey", weixinAppId);
			String orderId = orderInfo.optString("orderId");
			String packages = orderInfo.optString("package", "Sign=WXPay");
			String mchId = orderInfo.optString("mchId", wxmchId);
			String nonceStr = orderInfo.optString("nonceStr");
			String timeStamp = orderInfo.optString("timeStamp", String.valueOf(PayTool.getInstance(mContext).genTimeStamp()));
			String sign = orderInfo.optString("sign");
			
			req.appId = appId ;
			req.partnerId = mchId;
			req.prepayId = orderId;
			req.nonceStr = nonceStr;
			req.timeStamp = timeStamp ;
			req.packageValue = packages;
			
			// Without a sign, the filled request is handed to PayTool.genPayReq instead of being
			// sent here; with a sign, it goes straight to the SDK.
			if(MDTextUtil.isEmpty(sign)){
				PayTool.getInstance(mContext).genPayReq(req);
			}else{
				req.sign = sign;
				wxApi.sendReq(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	/**
	 * Unregisters each receiver that was created, each from the same LocalBroadcastManager it was
	 * registered with. The receiver fields themselves are not reset.
	 */
	@Override
	public void clean() {
		super.clean();
		if(mReceivePay!=null){
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceivePay);
		}
		if(mReceiveShare!=null){
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiveShare);
		}
		if(getOrderIdRecver!=null){
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(getOrderIdRecver);
		}
		if(lauchminiReceiver!=null){
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(lauchminiReceiver);
			
		}
		if(getAuthReceiver!=null){
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getAuthReceiver);
		}
		if(nowThread!=null){
			nowThread=null;
		}
	}
	/**
	 * On success, parses the token response. A non-empty "errcode" gives status false with errcode
	 * and errmsg; otherwise it returns accessToken, dynamicToken (the refresh token), expires and
	 * openId. On failure, data is "{}" and error is keyed by the code, so code 3 gives {"3":
	 * message}. A code without a case gives "{}".
	 */
	private void gethandleToken(String callback,boolean success,String data,int errorCode){
		try {
			JSONObject dataOjb =new JSONObject();
			if(success){
				JSONObject jsonObject =new JSONObject(data);
				String accessToken =jsonObject.optString("access_token");
				String errcode =jsonObject.optString("errcode");
				String errmsg =jsonObject.optString("errmsg");
				int expires = jsonObject.optInt("expires_in");
				String refresh = jsonObject.optString("refresh_token");
				String openId = jsonObject.optString("openid");
				String scope = jsonObject.optString("scope");
				
				String unionid = jsonObject.optString("unionid");
				if(errcode!=null&&!errcode.equals("")){
					dataOjb.put("status", false);
					dataOjb.put("errcode", errcode);
					dataOjb.put("errmsg", errmsg);
				}else{
					dataOjb.put("status", true);
					dataOjb.put("accessToken", accessToken);
					dataOjb.put("dynamicToken", refresh);
					dataOjb.put("expires", expires);
					dataOjb.put("openId", openId);
				}
				handleCallback(callback, dataOjb.toString(), null);
			}else{
				JSONObject errOjb =new JSONObject();
				switch (errorCode) {
				case 0:
					errOjb.put(""+errorCode, "成功");
					break;
				case -1:
					errOjb.put(""+errorCode, "未知错误");
					break;
				case 1:
					errOjb.put(""+errorCode, "apiKey值为空或非法");
					break;
				case 2:
					errOjb.put(""+errorCode, "apiSecret值为空或非法");
					break;
				case 3:
					errOjb.put(""+errorCode, "code值为空或非法");
					break;
				case 4:
					errOjb.put(""+errorCode, "网络超时");
					break;
				default:
					break;
				}
				handleCallback(callback, dataOjb.toString(), errOjb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * An error JSON is always passed, even when installed is true, in which case it is "{}". Only
	 * codes 0 and -1 get a message.
	 */
	private void handleisInstalled(String callback,boolean flag,int errorcode){
		try {
			JSONObject orData =new JSONObject();
			JSONObject orError =new JSONObject();
			if(flag){
				orData.put("installed", flag);
			}else{
				orData.put("installed", flag);
				switch (errorcode) {
				case 0:
					orError.put(""+errorcode, "成功");
					break;
				case -1:
					orError.put(""+errorcode, "未知错误");
					break;
				default:
					break;
				}
			}
			handleCallback(callback, orData.toString(), orError.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Success sends {"status":true} with a null error. Failure sends null data and an error object
	 * keyed by the code, so getRet(cb, false, 8) gives {"8": message}. Codes 5 and 6 share one
	 * message, and unlisted codes give "{}".
	 */
	private void getRet(String callback,boolean success,int errorcode){
		try {
			JSONObject data =new JSONObject();
			JSONObject err =new JSONObject();
			if(success){
				data.put("status", success);
				handleCallback(callback, data.toString(), null);
			}else{
				switch (errorcode) {
				case 1:
					err.put(""+errorcode, "apiKey非法");
					break;
				case 7:
					err.put(""+errorcode, "注册SDK失败");
					break;
				case 2:
					err.put(""+errorcode, "用户取消");
					break;
				case 4:
					err.put(""+errorcode, "授权拒绝");
					break;
				case 5:
					err.put(""+errorcode, "微信服务器返回的不支持错误");
					break;
				case 6:
					err.put(""+errorcode, "微信服务器返回的不支持错误");
					break;
				case 3:
					err.put(""+errorcode, "发送失败");
					break;
				case 0:
					err.put(""+errorcode, "成功");
					break;
				case 8:
					err.put(""+errorcode, "不支持网络图片存储！");
					break;
				case -1:
					err.put(""+errorcode, "未知错误");
					break;
				default:
					break;
				}
				handleCallback(callback, null, err.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One receiver class serves all five actions. As an inner class, it reads the callback field
	 * at the moment of receipt, so a newer call's id gets an older request's result.
	 */
	public class myReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			try {
				// A null action makes equals throw; the surrounding catch absorbs it.
				if(action.equals("pay")){
					handleReciverData(intent, payCallback);
				}else if(action.equals("share")){
					handleReciverData(intent, shareCallback);
				}else if(action.equals("action_getorderid")){
					handleReciverData(intent, getOrderIdCallback);
				}else if(action.equals("auth")){
					handleReciverData(intent, getAuthCallback);
				}else if(action.equals("launchmini")){
					handleReciverData(intent, lanchminiCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		}
	}
	/**
	 * Passes the "devicedata" extra through unchanged as the callback data. If no callback id was
	 * ever stored for that feature, the broadcast is dropped.
	 */
	private void handleReciverData(Intent intent,String callback){
		if(callback!=null){
			String data =intent.getStringExtra("devicedata");
			excuteCallback(callback, data, null);
		}
	}
	/**
	 * Routes through excuteCallbackOnMainThread because it is also called from the HTTP worker
	 * threads. Every call, including share error reports, also clears nowThread.
	 */
	private void handleCallback(String callbackId, String data, String error) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = error;
        excuteCallbackOnMainThread(callbackInfo);
        nowThread =null;
    }
}
