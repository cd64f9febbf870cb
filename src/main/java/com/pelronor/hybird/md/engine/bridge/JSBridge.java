/*
 * Exposes native Android features to the pages of a hybrid web app: windows and frames, events,
 * HTTP and downloads, dialogs, preferences, SQLite, location, telephony, media capture and
 * playback, permissions and app-level actions. Each public method takes a JSON string and a
 * callback id. It either returns a string directly or reports back through excuteCallback under
 * that id. Calls arrive through callNative and threadModel, which hand lookup to
 * NativeMethodDispatcher. Several flows span more than one call and share instance fields:
 * getMedia stores the media callback and options before launching an activity, then
 * onActivityResult and MediaConvertTask read them back. requestStoragePermission parks its
 * callback in pendingPermission until the settings screen returns. The player, progress dialog and
 * location helper are each kept as a single reusable instance.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelronor.AppManager;
import com.pelronor.HttpCallback;
import com.pelronor.HttpErrorBuilder;
import com.pelronor.RequestParams;
import com.pelronor.ApiPermissionMapper;
import com.pelronor.TaskResult;
import com.pelronor.AlertDialogBuilder;
import com.pelronor.DeviceInfoUtil;
import com.pelronor.WindowCloseListener;
import com.pelronor.NativeMethodDispatcher;
import com.pelronor.PrefsStore;
import com.pelronor.JsonStringEscaper;
import com.pelronor.DialogUtil;
import com.pelronor.ToastUtil;
import com.pelronor.ZipUtil;
import com.pelronor.OrientationActivity;
import com.pelronor.NetworkClient;
import com.pelronor.LocalNotificationManager;
import com.pelronor.TaskParams;
import com.pelronor.ExitState;
import com.pelronor.LocationCallback;
import com.pelronor.LocationHelper;
import com.pelronor.SqliteManager;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.device.MDAudioManager;
import com.pelronor.hybird.md.engine.entity.AddressComponent;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.EmailBodyParam;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlReq;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlRes;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.GetPrefsReq;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.entity.PermissonParams;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.AndroidWorkaround;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.util.MDBrightnessUtil;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDUriUtils;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;
import com.pelronor.hybird.md.engine.util.StatusBarUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.widget.ActionSheetFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi lint checks are suppressed for the whole class, so API-level guards are written by hand
 * with Build.VERSION.SDK_INT checks before each newer call, such as the R, N, O and M branches
 * below.
 */
@SuppressLint({"NewApi"})
public class JSBridge extends MDModule implements INativieMethod {
    // Static, so it is shared by every bridge in the process. The constructor overwrites it, which
    // means it always points at the most recently created bridge; startLocation hands this
    // reference, not necessarily the calling instance, to LocationHelper.start.
    private static MDModule currentBridge;
    // Preference key for the generated device id, so getDeviceByUUId returns the same id on every
    // later call until that preference is cleared.
    private static final String DEVICE_UUID_KEY = "deviceUuid";
    // Request codes for startActivityForResult; onActivityResult switches on them, so each must
    // stay distinct from the others and from REQUEST_ALL_FILES_ACCESS and REQUEST_CODE_RESERVED.
    private static final int REQUEST_CAMERA_PHOTO = 201;
    private static final int REQUEST_ALBUM_PHOTO = 202;
    private static final int REQUEST_ALBUM_VIDEO = 203;
    private static final int REQUEST_CAMERA_VIDEO = 204;
    private static final int REQUEST_RECORD_AUDIO = 205;
    // Work types carried in TaskParams.type and echoed in TaskResult.type; runMediaTask and
    // handleMediaResult switch on them to choose the camera or album branch.
    private static final int TASK_TYPE_CAMERA_PHOTO = 101;//相机拍照
    private static final int TASK_TYPE_ALBUM_PHOTO = 102;//相册选择照片
    private static final int TASK_TYPE_RESERVED = 103;//预留
    // Target of a recording. startRecord sets it before any recording begins, and the
    // REQUEST_RECORD_AUDIO branch of onActivityResult copies the system recorder's output file
    // into it, so it must still hold the same path when that activity returns.
    private String recordFilePath;
    // Remaining play count for startPlay. Values 0 and 1 both stop after one play and -1 loops
    // forever. For a larger n the completion listener restarts and decrements: with 3, the first
    // completion restarts and sets 2, the second restarts and sets 1, and the third reports status
    // true, so the sound plays three times.
    private int repeatCount = 0;

    // Callback id of the latest getMedia call. sendImageResult, sendVideoResult and the cancel
    // branch of onActivityResult all reply through it, so a second getMedia before the first
    // activity returns redirects the first result to the second caller.
    private String mediaCallbackId;
    // Read by the location callback each time a fix arrives, not captured once, so every new
    // startLocation call moves future location updates to the newest callback id.
    private String locationCallbackId;
    // Output files chosen before the camera is launched; onActivityResult reads them back because
    // the capture intent itself returns no path.
    private File takePhotoFile;
    private File takeVideoFile;
    // Options of the latest getMedia call; sendImageResult reads destinationType from it, so it
    // must be set before any photo result is delivered.
    private MDMedia mediaParam;
    private Uri photoUri;

    private MediaRecorder mediaRecorder;
    // At most one player is kept. startPlay stops and releases the previous one before creating a
    // new one, and stopPlay releases it and sets the field to null.
    private MediaPlayer mediaPlayer;

    // Created lazily on the first granted startLocation and reused afterwards, so options set by
    // later calls apply to the same helper; stopLocation does nothing while it is still null.
    private LocationHelper locationHelper;
    // One manager per bridge, created in the constructor; all database methods pass a name and
    // path to it rather than holding connections here.
    private SqliteManager sqliteManager;

    public static final String EMPTY_VALUE = "";

    // Order matters: the base module is set up first, then the module name and SQLite manager, and
    // only then is this instance published as currentBridge.
    public JSBridge(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
        setModuleName(EMPTY_VALUE);
        sqliteManager = new SqliteManager();
        currentBridge = this;
    }

    //底部actionSheet弹出
    private UIActionSheetParam actionSheetParam = null;

    public static final int REQUEST_CODE_RESERVED = 301;

    // Public wrapper around the inherited startActivityForResult, so results for intents started
    // here come back to this module's onActivityResult.
    public void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    //申请sdk30+全部文件访问权限
    public static final int REQUEST_ALL_FILES_ACCESS = 1007;
    // Holds the action waiting on storage access. Each requestStoragePermission call overwrites
    // it, so after the all-files settings screen returns only the most recent pending action is
    // replayed from onActivityResult.
    private IPermission pendingPermission;


    // Runs permission.onPermissionGranted once storage access is available. With Android 11 or
    // later and a target SDK of 30 or more it relies on all-files access; otherwise, from Android
    // 6, it asks for the runtime read and write permissions through setPermiss.
    private void requestStoragePermission(IPermission permission) {
        pendingPermission = permission;
        //targetSDK 30 方案
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppInfoUtil.isTargetOverOrThirty(mContext)) {
            //Android 11 且 targetSDK >= 30 时需申请全部文件访问权限
            if (Environment.isExternalStorageManager()) {
                // Access is already held, so the action runs synchronously inside this call.
                permission.onPermissionGranted();
            } else {
                // Opens the all-files access page for this app only. The package: URI selects the
                // app, and the result comes back under REQUEST_ALL_FILES_ACCESS, where
                // onActivityResult checks access again before running pendingPermission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                launchActivityForResult(intent, REQUEST_ALL_FILES_ACCESS);
            }
        } else {
            //targetSDK 30 以下方案
            //设置读写权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime request; the caller's action runs only from the granted callback, so
                // nothing happens until the user answers.
                setPermiss(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        permission.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(String[] permission) {
                        // On denial only a permission dialog is shown; the wrapped action never
                        // runs, so the page's callback receives no reply.
                        showPermissionDialog(EMPTY_VALUE, EMPTY_VALUE);

                    }
                });
            }
        }
    }

    /**
     * 申请读取手机状态权限
     */
    private void requestPhonePermission(IPermission permission) {

        // Same grant-or-dialog pattern as the storage helper, but for the phone-state permission
        // and with no SDK version check; denial shows the dialog and skips the action.
        setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                permission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] permission) {
                showPermissionDialog(EMPTY_VALUE, EMPTY_VALUE);

            }
        });

    }

    /**
     * 申请存储及读取手机状态权限
     */
    private void requestStorageAndPhonePermission(IPermission permission) {

        // Asks for storage and phone-state permissions in one setPermiss call, with the same
        // dialog on denial as the single-permission helpers.
        setPermiss(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_PHONE_STATE}
                , new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        permission.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(String[] permission) {
                        showPermissionDialog(EMPTY_VALUE, EMPTY_VALUE);

                    }
                });
    }


    // Synchronous: the string "true" or "false" goes straight back to the page. Location counts as
    // enabled when either the GPS or the network provider is on.
    public String locationServicesEnabled(String param, String callbackId) {
        boolean isJumpSetting = false;
        try {
            JSONObject paramObject = new JSONObject(param);
            isJumpSetting = paramObject.optBoolean("isJumpSetting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If param is not valid JSON, isJumpSetting stays false and the provider check still runs.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The settings screen is opened only when both providers are off and the page asked for
        // it.
        if (!gps && !network) {
            if (isJumpSetting) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The settings screen opens without waiting for the user, so this call still
                // returns "false" even if the user then turns location on.
                mContext.startActivity(intent);
            }
            return "false";
        } else {
            return "true";
        }
    }


    // Opens a new window: validates name and url, resolves the url against the calling page,
    // copies the app's orientation, registers a close listener that forwards the result of the new
    // window to callbackId, and hands the WindowParam to the window manager.
    public void openWin(String params, String callbackId) {

        // Once setScreenOrientation has turned orientation handling on, the app-wide orientation
        // is applied again before opening; a host that is not an OrientationActivity makes the
        // call return without opening anything.
        if (MDConstants.ORIENTATION) {
            if (!(mContext instanceof OrientationActivity))
                return;
            OrientationActivity activity = (OrientationActivity) this.mContext;
            activity.submit(MDConstants.orientationMap.get("appOrientation"));
        }

        ExitState.log("", 1, "curent-----thread----:" + Thread.currentThread().getName(), 0);
        // Parsed a second time as plain JSON only so the presence of the bounces key can be
        // tested, which the Gson-mapped object cannot tell apart from a default value.
        JSONObject paramObject = null;
        try {
            paramObject = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Gson mapping supplies the typed fields used below; a malformed string fails here rather
        // than returning silently.
        final WindowParam param = MDGsonUtil.getInstance().fromJson(params, WindowParam.class);
        // Both a name and a url are required; a missing one is logged and nothing is opened.
        if (MDTextUtil.isEmpty(param.name) || MDTextUtil.isEmpty(param.url)) {
            ExitState.log("", 2, "", 0);
            return;
        }
        // The name root is refused, so no page can open a second window under that name.
        if (param.name.equals("root")) {
            ExitState.log("", 2, "", 0);
            return;
        }
        //新窗体继承应用的屏幕方向
        MDConstants.orientationMap.put(param.name, MDConstants.orientationMap.get("appOrientation"));

        // pageParam is flattened to its string form so it can travel with the window as
        // mdpageParams.
        if (param.pageParam != null) {
            param.mdpageParams = param.pageParam.toString();
        }
        // A relative url is resolved against the calling webview's current url; for example a url
        // of next.html from a page in one folder resolves within that same folder.
        param.realUrl = MDWebPathUtil.getUrlNativePath(param.url, mdWebview.getUrl());//更新为本地路径
        // windowBounces is copied only when the key was really sent, so an absent key leaves the
        // WindowParam default in place.
        if (paramObject != null && paramObject.has("bounces")) {
            param.windowBounces = param.bounces;
        }
        // The listener lives in the single static MDConstants.mIWinClose, so each openWin replaces
        // the listener of any earlier one; closeWin and closeToWin call it with the effectName
        // they receive.
        this.setWinCloseListener(new WindowCloseListener() {
            @Override
            public void onWindowClose(String name, String data) {
                // Results are forwarded only when the closing call names this exact window, so
                // results meant for other windows are dropped.
                if (name.equals(param.name)) {
                    handleCallback(buildResultJson(0, "上级页面返回参数", data), callbackId);
                }
            }
        });
        // Opening happens last, after the listener is in place, so a window that closes at once
        // still reaches it.
        mdWebview.getMDWindow().openWindow(param);
    }

    private void setWinCloseListener(WindowCloseListener closeListener) {
        MDConstants.mIWinClose = closeListener;
    }

    /**
     * @param code    0成功，非0失败
     * @param msg     状态/异常描述信息
     * @param content 需要额外返回的信息，为空时不返回
     */
    private String buildResultJson(int code, String msg, String content) {
        // Builds the common reply {code, msg, result}; code 0 means success and anything else
        // failure.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("msg", msg);
            // result is left out when content is empty, so buildResultJson(0, "ok", "abc") gives
            // {"code":0,"msg":"ok","result":"abc"} and a null content gives only code and msg.
            if (!MDTextUtil.isEmpty(content))
                jsonObject.put("result", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    // Wraps a ready-made data string in a CallbackInfo with no error and sends it to the page.
    public void handleCallback(String data, String callbackId) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = null;
        excuteCallback(info);
    }


    // Applies a named orientation to the current window, records it in orientationMap under the
    // window's name, and submits it to the activity.
    public void setScreenOrientation(String param, String callbackId) {

        // The global flag is set before any check, so even an empty or unmatched request makes
        // later openWin calls re-apply orientation.
        MDConstants.ORIENTATION = true;
        String winName = mdWebview.getName();
        // Empty input is logged and ignored; the orientation map is unchanged.
        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("屏幕方向不能为空！");
            return;
        }
        try {
            JSONObject object = new JSONObject(param);
            String oritation = object.optString("orientation");
            // Only an OrientationActivity host can change orientation; for any other host the call
            // ends here.
            if (!(mContext instanceof OrientationActivity))
                return;
            OrientationActivity activity = (OrientationActivity) this.mContext;

            // A string that matches no case changes neither the map nor the screen.
            switch (oritation) {
                case "portrait":
                    MDConstants.orientationMap.put(winName, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    activity.submit(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "portraitUpsideDown":
                    MDConstants.orientationMap.put(winName, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    activity.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case "landscapeLeft":
                    MDConstants.orientationMap.put(winName, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    activity.submit(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case "landscapeRight":
                    MDConstants.orientationMap.put(winName, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    activity.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                // unknown maps to full sensor, so the screen follows the device in all four
                // directions.
                case "unknown":
                    MDConstants.orientationMap.put(winName, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    activity.submit(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    break;
                // landscape maps to sensor landscape, so either landscape direction follows the
                // device, unlike the fixed landscapeLeft and landscapeRight.
                case "landscape":
                    MDConstants.orientationMap.put(winName, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    activity.submit(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }


    // Pops the window stack to the window described by param, then hands any effectResult to the
    // single close listener under effectName.
    public void closeToWin(String param, String callbackId) {
        // The pop is done first and does not depend on the JSON parsing below.
        mdWebview.getMDWindow().popToWindow(param);

        try {
            if (!MDTextUtil.isEmpty(param)) {
                String effectName = new JSONObject(param).optString("effectName");
                String result = new JSONObject(param).optString("effectResult");

                // The listener runs only with a non-empty effectResult and a registered listener;
                // openWin's listener then forwards it only if effectName is the window it opened.
                if (!MDTextUtil.isEmpty(result) && MDConstants.mIWinClose != null)
                    MDConstants.mIWinClose.onWindowClose(effectName, result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Closes a window and, like closeToWin, passes effectResult to the close listener under
    // effectName.
    public void closeWin(String param, String callbackId) {
        WindowParam windowParam = null;
        // With empty param no WindowParam is built and closeWindow receives null.
        if (!MDTextUtil.isEmpty(param)) {
            windowParam = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);
        }
        // Closing comes before the listener call, so the opener gets the result after the window
        // is gone.
        mdWebview.getMDWindow().closeWindow(windowParam);
        try {
            if (!MDTextUtil.isEmpty(param)) {
                String effectName = new JSONObject(param).optString("effectName");
                String result = new JSONObject(param).optString("effectResult");
                if (!MDTextUtil.isEmpty(result) && MDConstants.mIWinClose != null)
                    MDConstants.mIWinClose.onWindowClose(effectName, result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // Empty input is ignored; otherwise the raw JSONObject is passed on so the window can read
    // whichever attribute keys it supports.
    public void setWinAttr(String param, String callbackId) {
        if (!MDTextUtil.isEmpty(param)) {
            try {
                JSONObject object = new JSONObject(param);
                mdWebview.getMDWindow().setWinAttr(object);
            } catch (JSONException e) {

                e.printStackTrace();

            }
        }
    }


    // Opens a frame inside the current window after validating name and url, defaulting the
    // background colour, and resolving the url against the calling page.
    public void openFrame(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        WindowParam frame = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);

        // name and url are both required; a missing one is logged and nothing opens.
        if (MDTextUtil.isEmpty(frame.name) || MDTextUtil.isEmpty(frame.url)) {
            ExitState.log("", 2, "", 0);
            return;
        }
        // Frames without a colour use MDConstants.FRAME_BACKGROUNDCOLOR.
        if (MDTextUtil.isEmpty(frame.bgColor)) {
            frame.bgColor = MDConstants.FRAME_BACKGROUNDCOLOR;
        }
        if (frame.pageParam != null) {
            frame.mdpageParams = frame.pageParam.toString();
        }
        // A relative url resolves against the calling webview's url, as in openWin.
        frame.realUrl = MDWebPathUtil.getUrlNativePath(frame.url, mdWebview.getUrl());//更新为本地路径
        mdWebview.getMDWindow().openFrame(frame);
    }


    // Updates a frame using both the Gson-mapped WindowParam and the raw JSONObject of the same
    // param.
    public void setFrameAttr(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        final WindowParam windowParam = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);
        if (windowParam.pageParam != null) {
            windowParam.mdpageParams = windowParam.pageParam.toString();
        }
        try {
            // The raw JSON is passed alongside the typed object; invalid JSON is only printed and
            // the frame is left unchanged.
            mdWebview.getMDWindow().setFrameAttr(windowParam, new JSONObject(param));
        } catch (JSONException e) {

            e.printStackTrace();

        }
    }


    // Empty param is ignored; the callback id goes to the window, so any completion reply comes
    // from there.
    public void doFrameAnimation(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return;
        FrameAnimation params = MDGsonUtil.getInstance().fromJson(param, FrameAnimation.class);
        mdWebview.getMDWindow().doFrameAnimation(params, callbackId);


    }


    // Requires a from value; without one the frame order is unchanged.
    public void bringFrameToFront(String param, String callbackId) {

        if (MDTextUtil.isEmpty(param))
            return;

        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String from = map.get("from");
        if (MDTextUtil.isEmpty(from))
            return;
        String name = map.get("");
        mdWebview.getMDWindow().bringFrameToFront(from, name);


    }


    public void sendFrameToBack(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String from = map.get("from");
        if (MDTextUtil.isEmpty(from))
            return;
        String name = map.get("");

        mdWebview.getMDWindow().sendFrameToBack(from, name);


    }


    // Closes a frame: with no param the calling webview's own name is used; with a param, name is
    // required.
    public void closeFrame(String param, String callbackId) {


        String frameName;
        if (MDTextUtil.isEmpty(param)) {
            frameName = mdWebview.getName();
        } else {
            // A param that carries no name closes nothing, rather than falling back to the calling
            // frame.
            Map<String, String> map = MDGsonUtil.jsonToMap(param);
            frameName = map.get("name");
            if (MDTextUtil.isEmpty(frameName))
                return;
        }
        mdWebview.getMDWindow().closeFrame(frameName);

    }


    // Opens a group of frames; each frame's url is resolved against the calling page and its
    // pageParam flattened, then the group goes to the window with the caller's name and
    // callbackId.
    public void openFrameGroup(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        WindowParam windowParam = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);
        if (windowParam.pageParam != null) {
            windowParam.mdpageParams = windowParam.pageParam.toString();
        }
        if (windowParam != null && windowParam.frames != null) {
            // Every frame resolves against the caller's url, not against the other frames in the
            // group.
            for (WindowParam frame : windowParam.frames) {
                frame.realUrl = MDWebPathUtil.getUrlNativePath(frame.url, mdWebview.getUrl());//更新为本地路径
                if (frame.pageParam != null) {
                    frame.mdpageParams = frame.pageParam.toString();
                }
            }
        }
        mdWebview.getMDWindow().openFrameGroup(windowParam, mdWebview.getName(), callbackId);


    }


    // A group name is required; without it nothing closes.
    public void closeFrameGroup(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String name = map.get("name");
        if (MDTextUtil.isEmpty(name))
            return;
        mdWebview.getMDWindow().closeFrameGroup(name);


    }


    // Empty input is ignored; the whole mapped WindowParam is handed on, so the window picks the
    // fields it needs.
    public void setFrameGroupIndex(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }

        WindowParam windowParam = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);
        mdWebview.getMDWindow().setFrameGroupIndex(windowParam);

    }


    // Same pass-through as setFrameGroupIndex, for group attributes.
    public void setFrameGroupAttr(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        WindowParam windowParam = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);
        mdWebview.getMDWindow().setFrameGroupAttr(windowParam);
    }


    // LocalBroadcastManager keeps the broadcast inside this app's process; the launch view is
    // removed by whichever local receiver listens for it.
    public void removeLaunchView(String param, String callbackId) {

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("");
        bm.sendBroadcast(intent);

    }


    // Starts method tracing into a fixed file path; stopMethodTracing must be called to end the
    // trace and finish the file.
    public void startMethodTracing(String param, String callbackId) {

        Debug.startMethodTracing("/mnt/sdcard/test");
    }


    // Ends the trace started by startMethodTracing.
    public void stopMethodTracing(String param, String callbackId) {
        Debug.stopMethodTracing();

    }


    // Runs a script in another webview: the script text and at least one of name or frameName are
    // required.
    public void execScript(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String script = map.get("script");
        // Empty script means no call at all.
        if (MDTextUtil.isEmpty(script))
            return;
        String name = map.get("name");
        String frameName = map.get("frameName");
        // The target is the named window, the named frame, or both; with neither the call is
        // dropped.
        if (MDTextUtil.isEmpty(name) && MDTextUtil.isEmpty(frameName))
            return;

        mdWebview.getMDWindow().execScript(name, frameName, script);

    }


    // Registers callbackId on this webview for the named event. Some names also set up extra
    // native state first.
    public void addEventListener(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return;
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String name = map.get("name");
        if (MDTextUtil.isEmpty(name)) {
            return;
        }
        // Scroll thresholds are global static values, so the last registration from any webview
        // sets them; an absent extra resets to 0, and {"threshold":50} sets 50.
        if (name.equals("scrolltotop")) {
            String extra = map.get("extra");
            if (MDTextUtil.isEmpty(extra)) {
                MDConstants.THRESHOLDTOP = 0;
            } else {
                try {
                    JSONObject threshold = new JSONObject(extra);
                    MDConstants.THRESHOLDTOP = threshold.optInt("threshold");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (name.equals("scrolltobottom")) {
            String extra = map.get("extra");
            if (MDTextUtil.isEmpty(extra)) {
                MDConstants.THRESHOLDBOTTOM = 0;
            } else {
                try {
                    JSONObject threshold = new JSONObject(extra);
                    MDConstants.THRESHOLDBOTTOM = threshold.optInt("threshold");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if (name.equals("keyboardshow") || name.equals("keyboardhide")) {
            // Keyboard events need the activity-level workaround installed first; the host is cast
            // to Activity, so it must be one.
            AndroidWorkaround.assistActivity(((Activity) mContext));
        }

        // Registration happens for every valid name, including the special ones above.
        mdWebview.addEvent(name, callbackId);


    }

    // Replies {"code":0} when the webview took focus and {"code":-1} when it did not.
    public void getFocus(String param, String callbackId) {
        JSONObject result = new JSONObject();
        boolean focused = mdWebview.requestFocus();
        try {
            result.put("code", focused ? 0 : -1);
            excuteCallback(callbackId, result.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // Dispatches a page-defined event with its raw extra to listeners through the window.
    @Override
    public void sendEvent(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return;
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String name = map.get("name");
        if (MDTextUtil.isEmpty(name))
            return;
        // Names in MDConstants.SYSTEMEVENTES are ignored, so pages cannot raise events reserved
        // for the system.
        if (MDConstants.SYSTEMEVENTES.contains(name)) {
            return;
        }
        // extra is passed as the raw string, without parsing.
        String extra = map.get("extra");
        mdWebview.getMDWindow().dispatchEvnets(name, extra);

    }


    // Removes the listener for the named event from this webview only.
    public void removeEventListener(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return;
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String name = map.get("name");
        if (MDTextUtil.isEmpty(name))
            return;
        mdWebview.removeEvent(name);


    }


    // Follows the sync-or-async pattern used across this class: with no callbackId the list is
    // returned directly, otherwise it goes to the callback and null is returned.
    public String getEventList(String param, String callbackId) {

        String eventsArray = EMPTY_VALUE;
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String fromName = map.get("name");
        // Without a name the list belongs to this webview; with one, the window looks up the named
        // webview and optional frame.
        if (MDTextUtil.isEmpty(fromName)) {
            eventsArray = mdWebview.getEventListeners();

        } else {
            String frameName = map.get("frameName");
            eventsArray = mdWebview.getMDWindow().getEventsLisener(fromName, frameName);
        }
        if (TextUtils.isEmpty(callbackId)) {
            return eventsArray;
        } else {
            excuteCallback(callbackId, eventsArray, null);
            return null;
        }
    }


    // Performs an HTTP request for the page and reports progress, body and headers through one
    // CallbackInfo.
    public void ajax(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return;
        final MDRequest request = MDJsonUtil.fromJson(param, MDRequest.class);
        // A request without url is dropped with no callback.
        if (MDTextUtil.isEmpty(request.url))
            return;
        // Headers, query, file and body parts are derived from the same raw param.
        RequestParams params = MDHttpUtil.createRequestParam(param, mContext);


        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;

        if (request.method.equals("instance")) {
            request.url = Uri.encode(request.url, "");
        }

        // Success builds the reply JSON by hand as {"status":1,"body":...,"headers":{...}}, where
        // status 1 marks the final answer.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headers, String body) {

                StringBuilder builder = new StringBuilder();

                builder.append("{");
                try {
                    builder.append("\"status\":").append(1).append(",");
                    builder.append("\"body\":");
                    // An empty body is sent as {} so the reply stays valid JSON.
                    if (!TextUtils.isEmpty(body)) {

                        // Text that starts with { or [ is inserted raw as JSON, while other text
                        // is escaped and quoted; a body of ok becomes "body":"ok".
                        if (body.startsWith("{") ||
                                body.startsWith("[")
                        ) {
                            builder.append(body);
                        } else {
                            builder.append("\"").append(JsonStringEscaper.escape(body)).append("\"");
                        }

                    } else {
                        builder.append("{}");
                    }
                    builder.append(",");
                    com.alibaba.fastjson.JSONObject headerJson = new com.alibaba.fastjson.JSONObject();
                    // Response headers are included only when returnAll is set; otherwise headers
                    // is an empty object.
                    if (request.returnAll && headers != null) {
                        for (Map.Entry<String, Object> entry : headers.entrySet())
                            headerJson.put(entry.getKey(), entry.getValue());
                    }
                    builder.append("\"headers\":").append(headerJson.toString());

                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }
                info.data = builder.append("}").toString();
                excuteCallback(info);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // Failures set only error; data remains null unless a progress report filled it
                // earlier on the same CallbackInfo.
                info.error = HttpErrorBuilder.build(statusCode, errorMessage);
                excuteCallback(info);
            }

            @Override
            public void onProgress(long bytesRead, long total) {
                // A total of 0 means the length is unknown; skipping avoids a division by zero.
                if (total == 0) {
                    return;
                }
                // Progress is sent only when report is set; 512 of 2048 bytes gives (512*100)/2048
                // = 25, sent with status 0 to tell it apart from the final status 1.
                if (request.report) {
                    com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                    try {
                        int percent = (int) ((bytesRead * 100) / total);
                        json.put("status", 0);
                        json.put("progress", percent);

                    } catch (com.alibaba.fastjson.JSONException e) {
                        e.printStackTrace();
                    }
                    info.data = json.toString();
                    excuteCallback(info);
                }
            }
        };
        // RequestParams may be null, in which case each part is passed as null.
        Map<String, String> headerMap = params == null ? null : params.getHeaders();
        Map<String, String> queryMap = params == null ? null : params.getQueryParams();
        Map<String, String> filesMap = params == null ? null : params.getFiles();
        String jsonBody = params == null ? null : params.getJsonBody();
        if (params != null) {
            params.getFormParams();
        }

        // Method names are compared case-sensitively: empty or get issues a GET; post, put, delete
        // and head use their own calls; any other value issues no request and no callback.
        if (!MDTextUtil.isEmpty(request.method) && !request.method.equals("get")) {

            // Only POST sends the form and JSON body; put, delete and head pass headers, query and
            // files only.
            if (request.method.equals("post")) {
                NetworkClient.getInstance().post(request.url, headerMap, queryMap, filesMap, params.getFormParams(),
                        jsonBody, request.tag, request.timeout, request.cache, request.ignore_cert, callback);
            } else if (request.method.equals("put")) {
                NetworkClient.getInstance().put(request.url, headerMap, queryMap, filesMap, request.tag,
                        request.timeout, request.cache, request.ignore_cert, callback);
            } else if (request.method.equals("delete")) {
                NetworkClient.getInstance().delete(request.url, headerMap, queryMap, filesMap, request.tag,
                        request.timeout, request.cache, request.ignore_cert, callback);
            } else if (request.method.equals("head")) {
                NetworkClient.getInstance().head(request.url, headerMap, queryMap, filesMap, request.tag,
                        request.timeout, request.cache, request.ignore_cert, callback);
            }
        } else {
            NetworkClient.getInstance().get(request.url, headerMap, queryMap, filesMap, request.tag,
                    request.timeout, request.cache, request.ignore_cert, callback);
        }
    }


    // Cancels requests by the tag the page supplied in ajax; an empty tag cancels nothing.
    public void cancelAjax(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return;
        Map<String, String> map = MDJsonUtil.jsonToMap(param);
        String tag = map.get("tag");

        if (MDTextUtil.isEmpty(tag))
            return;
        NetworkClient.getInstance().cancel(tag);


    }


    // Downloads a url to savePath after storage access is granted, reporting progress and final
    // state to callbackId.
    public void download(final String param, final String callbackId) {

        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                // Validation happens inside the grant callback, so a missing url or savePath still
                // triggers the permission request first and then ends silently.
                if (MDTextUtil.isEmpty(param))
                    return;
                final MDDownload download = MDJsonUtil.fromJson(param, MDDownload.class);
                if (MDTextUtil.isEmpty(download.url))
                    return;
                if (MDTextUtil.isEmpty(download.savePath))
                    return;


                // savePath is mapped from the page's path scheme to a real file path, and its
                // parent directories are created before the download.
                String path = MDModlueUtil.getRealFilePath(download.savePath, mContext.getApplicationContext());
                final File file = new File(path);
                File dir = file.getParentFile();
                if (!dir.exists())
                    dir.mkdirs();
                final CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                final com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();

                // With allowUrlEncode the encoded url is used both for fetching and as the
                // download tag, so cancelDownload must send the encoded form.
                if (download.allowUrlEncode) {
                    download.url = Uri.encode(download.url, "");
                }
                HttpCallback callback = new HttpCallback() {

                    @Override
                    public void onSuccess(Map<String, Object> headers, String body) {

                        // One JSONObject is reused across callbacks, so keys from earlier progress
                        // reports such as fileSize stay in the final reply.
                        jsonObject.put("percent", 100);
                        jsonObject.put("savePath", file.toString());
                        jsonObject.put("state", MDConstants.DOWNLOAD_SUCCESS);
                        info.data = jsonObject.toString();
                        excuteCallback(info);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        // Failure only changes state; percent and savePath from earlier progress
                        // reports remain.
                        jsonObject.put("state", MDConstants.DOWNLOAD_FAILED);


                        info.data = jsonObject.toString();
                        excuteCallback(info);
                    }

                    @Override
                    public void onProgress(long bytesRead, long total) {

                        // Unknown length: no progress report.
                        if (total == 0) {
                            return;
                        }
                        if (download.report) {
                            int percent = (int) ((bytesRead * 100) / total);
                            // Progress stops at 99: 100 percent is left to onSuccess, so the page
                            // sees it once. For 1000 of 4000 bytes the report carries 25.
                            if (percent == 100) {
                                return;
                            }
                            try {
                                jsonObject.put("fileSize", total);
                                jsonObject.put("percent", percent);
                                jsonObject.put("state", MDConstants.DOWNLOAD_ING);
                                jsonObject.put("savePath", file.toString());

                            } catch (com.alibaba.fastjson.JSONException e) {

                            }
                            info.data = jsonObject.toString();
                            excuteCallback(info);
                        }
                    }
                };
                // The url doubles as the tag, which is why cancelDownload cancels by url.
                NetworkClient.getInstance().download(download.url, file.getParentFile().getAbsolutePath(), file.getName(), download.url, callback);
            }
        });
    }


    // Cancels a download by its url, which must equal the tag used when it started.
    public void cancelDownload(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return;
        Map<String, String> map = MDJsonUtil.jsonToMap(param);
        String url = map.get("url");
        if (MDTextUtil.isEmpty(url))
            return;
        NetworkClient.getInstance().cancel(url);
    }


    // Synchronous: returns the new notification id as a string, or "0" for empty input.
    public String sendLocalNotification(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param))
            return "0";
        int id = LocalNotificationManager.getInstance(mContext).send(param, mContext);
        return String.valueOf(id);
    }


    // Empty input cancels notification 0; otherwise the id is read from the JSON.
    public void cancelLocalNotification(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            LocalNotificationManager.getInstance(mContext).cancel(0);
        } else {
            try {
                JSONObject object = new JSONObject(param);
                LocalNotificationManager.getInstance(mContext).cancel(object.getInt(""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    // Parse failures are only logged; ToastUtil.show then receives null, as it does for empty
    // input.
    public void toast(String param, String callbackId) {

        UIToastParam toastParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            try {
                toastParam = MDGsonUtil.getInstance().fromJson(param, UIToastParam.class);
            } catch (Exception e) {
                MDModlueUtil.log("");
            }
        }
        // Shown even when parsing failed.
        ToastUtil.show(toastParam);
    }

    // Shows a one-button notice whose text arrives Base64-encoded, either in msg or in the build
    // config value PRIVACY_CONTENT.
    public void permissionAlert(String param, String callbackId) {
        UIAlertParam alertParam = new UIAlertParam();
        if (!MDTextUtil.isEmpty(param)) {
            alertParam = MDGsonUtil.getInstance().fromJson(param, UIAlertParam.class);
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(mContext);
        List<String> btns = alertParam.buttons;
        String buttonText = "";
        // Button text is taken only when exactly one button is listed; otherwise it stays empty.
        if (btns != null && btns.size() == 1) buttonText = btns.get(0);
        String msg = "";
        // Without msg the build config text is used, and if that is empty too no dialog is shown.
        if (MDTextUtil.isEmpty(alertParam.msg)) {
            String valueContent = (String) MDBuildConfigUtil.getBuildConfigValue(mContext, "PRIVACY_CONTENT");
            if (MDTextUtil.isEmpty(valueContent))
                return;
            // Decoded bytes are turned into text with the platform default charset.
            byte[] data = Base64.decode(valueContent.getBytes(), Base64.DEFAULT);
            msg = new String(data);
        } else {
            byte[] data = Base64.decode(alertParam.msg.getBytes(), Base64.DEFAULT);
            msg = new String(data);
        }
        builder.setTitleText(alertParam.title)
                .setSingleButtonMode(true)
                .setCancelAble(alertParam.cancelAble)
                .setButtonText(buttonText)
                .setMessageText(msg)
                .setOnButtonClickListener(new AlertDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSingleButtonClick() {
                        // Only the single button dismisses the dialog; the confirm and cancel
                        // handlers are empty because single-button mode is on.
                        builder.dismiss();
                    }
                })
                .show();
    }

    // A null UIAlertParam is passed on for empty input; the window decides what to show. No
    // callback is sent.
    public void alert(String param, String callbackId) {
        UIAlertParam alertParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            alertParam = MDGsonUtil.getInstance().fromJson(param, UIAlertParam.class);
        }

        mdWebview.getMDWindow().alert(alertParam, mContext);


    }

    // Shows a confirm dialog and replies {"buttonIndex":n} with the index the dialog reports.
    public void confirm(String param, final String callbackId) {
        UIAlertParam confirmParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            confirmParam = MDGsonUtil.getInstance().fromJson(param, UIAlertParam.class);
        }


        mdWebview.getMDWindow().confirm(confirmParam, mContext, new DialogUtil.OnButtonClickListener() {
            @Override
            public void onClick(int buttonIndex) {
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                Map<String, Integer> map = new HashMap<>();
                map.put("buttonIndex", buttonIndex);
                info.data = MDGsonUtil.getInstance().toJson(map);
                // Sent through the webview directly rather than through this module's
                // excuteCallback.
                mdWebview.excuteCallback(info);
            }
        });
    }

    // Shows a text prompt and replies with the button index and the entered text.
    public void prompt(String param, final String callbackId) {
        // Mutable holder so the anonymous watcher and the click listener share the text.
        final StringBuffer text = new StringBuffer();
        UIPromptParam promptParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            promptParam = MDGsonUtil.getInstance().fromJson(param, UIPromptParam.class);
        }

        mdWebview.getMDWindow().prompt(promptParam, mContext, new DialogUtil.OnButtonClickListener() {
            @Override
            public void onClick(int buttonIndex) {
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                Map<String, Object> map = new HashMap<>();
                map.put("buttonIndex", buttonIndex);
                map.put("text", text.toString());
                info.data = MDGsonUtil.getInstance().toJson(map);
                mdWebview.excuteCallback(info);
            }
        }, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Replaces the whole buffer on each change, so it always holds the full current text:
            // typing ab then c leaves abc, not ababc.
            @Override
            public void afterTextChanged(Editable s) {
                text.delete(0, text.length());
                text.append(s.toString());
            }
        });


    }

    // Shows a bottom action sheet on a FragmentActivity host and reports which kind of button was
    // tapped.
    public void actionSheet(String param, final String callbackId) {
        if (!MDTextUtil.isEmpty(param)) {
            actionSheetParam = MDGsonUtil.getInstance().fromJson(param, UIActionSheetParam.class);
            // The sheet appears only if at least one of buttons, cancelTitle, destructiveTitle or
            // title is set; otherwise no sheet and no callback.
            if (actionSheetParam.buttons != null || actionSheetParam.cancelTitle != null || actionSheetParam.destructiveTitle != null || actionSheetParam.title != null)
                ActionSheetFragment.build(((FragmentActivity) mContext).getSupportFragmentManager())
                        .setContext(mContext)
                        .setTitle(actionSheetParam.title)
                        .setDestructiveTitle(actionSheetParam.destructiveTitle)
                        .setCancelTitle(actionSheetParam.cancelTitle)
                        .setTag(mContext.getClass().getSimpleName())
                        .setOtherTitles(actionSheetParam.buttons)
                        .setOnCancelListener(new ActionSheetFragment.OnCancelListener() {//点击取消按钮监听
                            @Override
                            public void onCancel() {
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                Map<String, Object> map = new HashMap<>();
                                map.put("cancelClicked", true);
                                map.put("destructiveClicked", false);
                                // Cancel and destructive taps both report buttonIndex 0 and are
                                // told apart by the two flags.
                                map.put("buttonIndex", 0);
                                info.data = MDGsonUtil.getInstance().toJson(map);
                                excuteCallback(info);
                            }

                        }).setOnDestructiveListener(new ActionSheetFragment.OnDestructiveListener() {//点击毁灭性按钮监听

                    @Override
                    public void onDestructive() {
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        Map<String, Object> map = new HashMap<>();
                        map.put("cancelClicked", false);
                        map.put("destructiveClicked", true);
                        map.put("buttonIndex", 0);
                        info.data = MDGsonUtil.getInstance().toJson(map);
                        excuteCallback(info);
                    }
                }).setOnItemClickListener(new ActionSheetFragment.OnItemClickListener() {//点击按钮监听

                    @Override
                    public void onItemClick(int pos) {
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        Map<String, Object> map = new HashMap<>();
                        map.put("cancelClicked", false);
                        map.put("destructiveClicked", false);
                        // Item positions are zero-based but reported one-based, so the first
                        // listed button gives buttonIndex 1 and never collides with the 0 used by
                        // cancel.
                        map.put("buttonIndex", pos + 1);
                        info.data = MDGsonUtil.getInstance().toJson(map);
                        excuteCallback(info);
                    }

                }).show();
        }

    }

    // Single dialog shared by showProgress and hideProgress.
    private ProgressDialog progressDialog;

    // Shows the progress dialog; a second call while one is showing does nothing, even with
    // different content.
    public void showProgress(String param, String callbackId) {

        try {
            JSONObject paramObject = new JSONObject(param);
            String content = paramObject.optString("content", EMPTY_VALUE);
            // modal defaults to true, and a modal dialog is neither cancelable by back nor by
            // touching outside.
            boolean modal = paramObject.optBoolean("modal", true);
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }

            progressDialog = DialogUtil.createProgressDialog(mContext);
            progressDialog.setCanceledOnTouchOutside(!modal);
            progressDialog.setMessage(content);
            progressDialog.setCancelable(!modal);
            // No dialog is shown on a finishing activity, so no window is attached to an activity
            // that is going away.
            if (!((Activity) mContext).isFinishing()) {
                progressDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Dismisses only a visible dialog; nothing happens when none is showing.
    public void hideProgress(String param, String callbackId) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }



    // Opens a date, time or date-time picker and replies with year, month, day, hour and minute,
    // with null for parts the chosen mode lacks.
    public void openPicker(String param, final String callbackId) {
        UIDatePickerParam pickerParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            pickerParam = MDGsonUtil.getInstance().fromJson(param, UIDatePickerParam.class);
        }
        final Map<String, Object> result = new HashMap<>();
        DialogUtil.showDateTimePicker(pickerParam, mContext, new DatePickerDialog.OnDateSetListener() {//DatePickerDialog,OnDateSetListener监听<用户点击完成后>的回调

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                result.put("year", year);//获得年
                result.put("month", month + 1);//获得月，因为从0开始计数，所以要加1
                result.put("day", dayOfMonth);//获得日
                // Date mode leaves hour and minute null, so the page can tell which mode answered.
                result.put("hour", null);
                result.put("minute", null);
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                info.data = MDGsonUtil.getInstance().toJson(result);
                mdWebview.excuteCallback(info);
            }
        }, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Time mode clears the date parts; the map is shared by all three listeners, so it
                // is reset explicitly.
                result.put("year", null);
                result.put("month", null);
                result.put("day", null);
                result.put("hour", hourOfDay);
                result.put("minute", minute);
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                info.data = MDGsonUtil.getInstance().toJson(result);
                mdWebview.excuteCallback(info);//点击完成之后会调用此方法
            }

        }, new DialogUtil.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
                result.put("year", year);
                // The combined listener also adds 1 to the month it receives.
                result.put("month", month + 1);
                result.put("day", day);
                result.put("hour", hour);
                result.put("minute", minute);
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                info.data = MDGsonUtil.getInstance().toJson(result);
                mdWebview.excuteCallback(info);
            }
        }

        );


    }


    // Stores one key and value and returns the stored value, or null for empty or invalid input.
    public String setPrefs(String param, String callbackId) {

        if (MDTextUtil.isEmpty(param)) {
            return null;
        } else {
            try {
                JSONObject json = new JSONObject(param);

                final String key = json.optString("key");


                // An object value is stored as JSON text; anything else goes through optString, so
                // {"key":"a","value":{"x":1}} stores {"x":1} and {"key":"a","value":5} stores 5.
                JSONObject jsonObject = json.optJSONObject("value");
                String value = null;
                if (jsonObject != null) {
                    value = jsonObject.toString();
                } else {
                    value = json.optString("value");
                }
                // The value is written before the permission request below, so storing never waits
                // on it.
                PrefsStore.getInstance(mContext).put(key, value);
                // A phone-state request follows; its grant callback is empty, so the stored value
                // and return are the same either way.
                requestPhonePermission(
                        new IPermission() {
                            @Override
                            public void onPermissionGranted() {
                            }
                        }
                );
                return value;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    // Any failure, including empty input, is logged and gives null.
    public String getPrefs(String param, String callbackId) {
        try {
            GetPrefsReq getPrefsReq = MDJsonUtil.fromJson(param, GetPrefsReq.class);
            return PrefsStore.getInstance(mContext).get(getPrefsReq.getKey());
        } catch (Exception e) {
            MDModlueUtil.log("" + e.getLocalizedMessage());
            return null;
        }


    }


    // Empty input or an empty object clears every preference; otherwise only key is removed.
    public void removePrefs(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            PrefsStore.getInstance(mContext).clear();
            return;
        }
        HashMap<String, String> map = MDJsonUtil.jsonToMap(param);
        // {} counts as a request to clear everything.
        if (map.size() == 0) {
            PrefsStore.getInstance(mContext).clear();
            return;
        }
        PrefsStore.getInstance(mContext).remove(map.get("key"));

    }


    // Opens a database and reports {"status":true|false}; invalid JSON counts as failure. Uses the
    // same return-or-callback pattern as getEventList.
    public String openDatabase(String param, String callbackId) {
        boolean success = false;
        try {
            success = sqliteManager.openDatabase(mContext, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("status", success);
        String res = MDGsonUtil.getInstance().toJson(map);
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        } else {
            CallbackInfo info = new CallbackInfo();
            info.callbackId = callbackId;
            info.data = res;
            mdWebview.excuteCallback(info);

        }
        return null;
    }


    // Asynchronous variant: a callback id is required, and opening waits for storage access.
    public void openDatabaseAsyn(final String param, final String callbackId) {
        // Without callbackId the result could not be delivered, so the call is logged and dropped.
        if (TextUtils.isEmpty(callbackId)) {
            MDModlueUtil.log("");
            return;
        }
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean success = false;
                try {
                    success = sqliteManager.openDatabase(mContext, param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Map<String, Object> map = new HashMap<>();
                map.put("status", success);
                String retValue = MDGsonUtil.getInstance().toJson(map);
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                info.data = retValue;
                mdWebview.excuteCallback(info);

            }
        });
    }


    // Closes the database named by name and path after storage access, replying {"status":...}.
    public void closeDatabaseAsyn(final String param, final String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            MDModlueUtil.log("");
            return;
        }
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map<String, String> map = MDGsonUtil.jsonToMap(param);
                String name = map.get("name");
                String path = map.get("path");
                boolean success = sqliteManager.closeDatabase(name, path, mContext.getApplicationContext());
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", success);
                String res = MDGsonUtil.getInstance().toJson(resultMap);
                excuteCallback(callbackId, res, null);

            }
        });
    }


    // Synchronous or callback close, with the same return-or-callback rule as openDatabase.
    public String closeDatabase(String param, String callbackId) {
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String name = map.get("name");
        String path = map.get("path");
        boolean success = sqliteManager.closeDatabase(name, path, mContext.getApplicationContext());
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", success);
        String res = MDGsonUtil.getInstance().toJson(resultMap);
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        } else {
            excuteCallback(callbackId, res, null);

        }
        return null;
    }

    // Runs a transaction operation given as a string on the named database and reports its status.
    public String transaction(String param, String callbackId) {
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String name = map.get("name");
        String path = map.get("path");
        String operation = map.get("operation");
        boolean success = sqliteManager.transaction(name, path, operation, mContext.getApplicationContext());

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", success);
        String res = MDGsonUtil.getInstance().toJson(resultMap);
        if (TextUtils.isEmpty(callbackId)) {
            return res;
        } else {
            excuteCallback(callbackId, res, null);
            return null;

        }
    }


    // Executes a statement; any exception becomes status false plus the exception message rather
    // than propagating.
    public String executeSql(String param, String callbackId) {
        ExecuteSqlReq req = MDJsonUtil.fromJson(param, ExecuteSqlReq.class);
        ExecuteSqlRes res = new ExecuteSqlRes();
        try {
            boolean success = sqliteManager.executeSql(req.getName(), req.getPath(), req.getSql(), mContext.getApplicationContext());
            res.setStatus(success);
        } catch (Exception e) {
            res.setStatus(false);
            res.setMsg(e.getMessage());
            e.printStackTrace();
        }
        String resoultJson = res.toString();
        if (TextUtils.isEmpty(callbackId)) {
            return resoultJson;
        } else {
            excuteCallback(callbackId, resoultJson, null);

        }
        return null;
    }


    // Runs a query; rows come back as a JSON list of column maps in data, or status false with a
    // message on error.
    public String selectSql(String param, String callbackId) {
        ExecuteSqlReq req = MDJsonUtil.fromJson(param, ExecuteSqlReq.class);
        ExecuteSqlRes res = new ExecuteSqlRes();
        try {
            List<Map<String, Object>> list = sqliteManager.selectSql(req.getName(), req.getPath(), req.getSql(), mContext.getApplicationContext());
            res.setStatus(true);
            res.setData(MDJsonUtil.toJson(list));

        } catch (Exception e) {
            res.setStatus(false);
            res.setMsg(e.getMessage());
            e.printStackTrace();
        }
        String resoultJson = res.toString();
        if (TextUtils.isEmpty(callbackId)) {
            return resoultJson;
        } else {
            excuteCallback(callbackId, res.toString(), null);

        }
        return null;
    }

    // Starts location updates after location permissions are granted and applies the autoStop,
    // filter and accuracy options to the shared LocationHelper.
    @SuppressLint("MissingPermission")
    public void startLocation(final String param, final String callbackId) {
        // Set before the permission request, so the callback id is in place by the time a fix
        // arrives.
        this.locationCallbackId = callbackId;
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Created once; its callback reads locationCallbackId when each fix comes in.
                if (locationHelper == null) {
                    locationHelper = new LocationHelper(new LocationCallback() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if (location != null) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("latitude", latitude);
                                    result.put("longitude", longitude);
                                    result.put("timestamp", System.currentTimeMillis());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Each fix is sent as latitude, longitude and a timestamp in
                                // milliseconds from the device clock, not from the fix.
                                excuteCallback(locationCallbackId, result.toString(), null);
                            }
                        }
                    });
                }
                if (!MDTextUtil.isEmpty(param)) {
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        // autoStop is applied only when false; true or absent leaves the helper's
                        // current setting.
                        boolean autoStop = jsonObject.optBoolean("autoStop");
                        if (!autoStop) {
                            locationHelper.setAutoStop(false);
                        }
                        //位置变化刷新的最小距离
                        double filter = jsonObject.optDouble("filter");
                        // optDouble gives NaN when filter is missing, and NaN > 1.0 is false, so
                        // the distance is set only for values above 1, such as 10 giving 10.0.
                        if (filter > 1.0) {
                            float distance = Float.valueOf(jsonObject.optString("filter"));
                            locationHelper.setMinDistance(distance);
                        }
                        //定位模式：按精度等级映射为定位精度 1 或 2
                        String accuracy = jsonObject.optString("accuracy");
                        if (!MDTextUtil.isEmpty(accuracy)) {
                            int level = -1;
                            int hashCode = accuracy.hashCode();
                            if (hashCode == 48686 && accuracy.equals("")) {
                                level = 0;
                            } else if (hashCode == 50515 && accuracy.equals("")) {
                                level = 2;
                            } else if (hashCode == 52437 && accuracy.equals("")) {
                                level = 3;
                            } else if (hashCode == 1507484 && accuracy.equals("")) {
                                level = 1;
                            }

                            // Levels 0 and 1 choose fine accuracy, 2 and 3 coarse; an unmatched
                            // string leaves the helper's accuracy as it is.
                            switch (level) {
                                case 0:
                                case 1:
                                    locationHelper.setAccuracy(Criteria.ACCURACY_FINE);
                                    break;
                                case 2:
                                case 3:
                                    locationHelper.setAccuracy(Criteria.ACCURACY_COARSE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Uses the application context and the static currentBridge, so updates are tied
                // to the latest bridge rather than to this activity.
                locationHelper.start(mContext.getApplicationContext(), currentBridge, locationCallbackId);
            }

            @Override
            public void onPermissionDenied(String[] permission) {

            }
        });

    }

    // Stops updates; before the first startLocation there is no helper and nothing happens.
    public void stopLocation(String param, String callbackId) {
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }


    // Reverse-geocodes coordinates by an HTTP POST after location permission is granted and
    // replies with an address and its components.
    public void getAddress(final String param, final String callbackId) {
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                String url = "";
                RequestParams requestParams = new RequestParams();
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    url = "";
                    double latitude = jsonObject.optDouble("latitude");
                    double longitude = jsonObject.optDouble("longitude");
                    // Coordinates are joined as latitude,longitude: 31.2 and 121.5 give
                    // 31.2,121.5; a missing value gives NaN in its place.
                    requestParams.put("location", "" + latitude + "," + longitude);
                    requestParams.put("", "");
                    requestParams.put("output", "json");
                    requestParams.put("pois", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpCallback callback = new HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> headers, String body) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            Map<String, Object> map = new HashMap<>();
                            // Reads result.formatted_address; a missing key throws JSONException,
                            // which is only printed, so the page then gets no reply.
                            map.put("address", jsonObject.getJSONObject("result").getString("formatted_address"));
                            AddressComponent component = new AddressComponent();
                            JSONObject addressComponent = jsonObject.getJSONObject("result").getJSONObject("addressComponent");
                            component.country = addressComponent.getString("country");
                            component.province = addressComponent.getString("province");
                            component.city = addressComponent.getString("city");
                            component.district = addressComponent.getString("district");
                            // street and street_number are joined with no separator.
                            component.street = addressComponent.getString("street") + addressComponent.getString("street_number");
                            map.put("component", component);
                            CallbackInfo info = new CallbackInfo();
                            info.callbackId = callbackId;
                            info.data = MDGsonUtil.getInstance().toJson(map);
                            mdWebview.excuteCallback(info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("msg", errorMessage);
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        // Failures go in error as {"msg":...}, leaving data empty.
                        info.error = MDJsonUtil.toJson(map);
                        excuteCallback(info);
                    }

                    @Override
                    public void onProgress(long bytesRead, long totalBytesRead) {

                    }
                };
                // 6000 is passed in the timeout position, with caching and certificate ignoring
                // off.
                NetworkClient.getInstance().post(url, requestParams.getHeaders(), requestParams.getQueryParams(), requestParams.getFiles(), null,
                        requestParams.getJsonBody(), url, 6000L, false, false, callback);
            }

            @Override
            public void onPermissionDenied(String[] permission) {

            }
        });

    }

    // Opens the dialer with the number filled in; ACTION_DIAL lets the user place the call, so no
    // call permission is needed.
    public void call(String param, String callbackId) {

        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String number = map.get("number");
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("" + number));
        // NEW_TASK is set so the dialer can be started even when mContext is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);


    }


    // Sends a text message: silent sends directly after SEND_SMS is granted, otherwise the
    // messaging app opens for the user to send.
    public void sms(final String param, final String callbackId) {
        SmsParam smsParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            smsParam = MDGsonUtil.getInstance().fromJson(param, SmsParam.class);
        }
        // Silent sending is delegated to SmsPermissionListener, which holds the webview weakly.
        if (smsParam.silent) {

            PermissionUtils.requestPermissions(mContext, 1, new String[]{Manifest.permission.SEND_SMS}, new SmsPermissionListener(mdWebview, callbackId, smsParam), null);
        } else {
            // The composer path uses only the first number, with the text placed as sms_body.
            Uri smsToUri = Uri.parse("smsto:" + smsParam.numbers.get(0));
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", smsParam.text);
            mContext.startActivity(intent);
            // 启动Activity

        }


    }


    // Collects device identifiers after phone-state permission and returns or sends them as JSON.
    public String devices(String param, String callbackId) {
        JSONObject json = new JSONObject();
        // A host that is not an Activity gets "{}" back and no callback.
        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        // IMEI is read only on Android 6 or later and MEID only on Android 8 or
                        // later, so older devices simply omit those keys.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String imei = tm.getImei();
                            json.put("imei", imei);
                        }
                        DeviceInfoUtil.init(mContext);

                        String serial = Build.SERIAL;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String meid = tm.getMeid();
                            json.put("meid", meid);
                        }
                        String androidId = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        String imsi = DeviceInfoUtil.getImsi();
                        json.put("imsi", imsi);

                        // The MAC is sent without colons, so aa:bb:cc:dd:ee:ff becomes
                        // aabbccddeeff.
                        String mac = getWifiMacAddress(mContext);
                        json.put("mac", mac);

                        json.put("serial", serial);
                        json.put("androidId", androidId);
                    } catch (Exception e) {
                        // Any failure while reading identifiers adds an error key instead of
                        // throwing; fields collected before the failure stay in the object.
                        try {
                            json.put("error", "手机权限未授权！");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(callbackId)) {
                        excuteCallback(callbackId, json.toString(), null);
                    }
                }

                @Override
                public void onPermissionDenied(String[] permission) {

                }
            });

        }
        // The returned string is built when setPermiss returns, so it holds only what the grant
        // callback added by then; the callback path sends the filled object.
        return json.toString();
    }


    // Returns the telephony device id after phone-state permission, with the same
    // return-versus-callback timing as devices.
    @SuppressLint("MissingPermission")
    public String deviceId(String param, String callbackId) {

        // A one-element array lets the anonymous listener write the result.
        final String[] deviceId = {EMPTY_VALUE};
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    deviceId[0] = telephonyManager.getDeviceId();
                    if (!TextUtils.isEmpty(callbackId)) {
                        excuteCallback(callbackId, deviceId[0], null);
                    }
                }

                @Override
                public void onPermissionDenied(String[] permission) {

                }
            });

        }
        // Empty unless the grant callback ran before setPermiss returned.
        return deviceId[0];
    }


    // Returns a random id that is created once and then read back from preferences, so it survives
    // restarts but not a preference clear.
    public String getDeviceByUUId(String param, String callbackId) {
        JSONObject json = new JSONObject();
        MDSharedPreference sharedPreference = new MDSharedPreference(mContext);
        String uuid = MDSharedPreference.getData(mContext, DEVICE_UUID_KEY);
        if (TextUtils.isEmpty(uuid)) {
            // A UUID string has 36 characters including 4 dashes; removing them leaves 32 hex
            // digits.
            uuid = UUID.randomUUID().toString().replace("-", EMPTY_VALUE);
            MDSharedPreference.saveData(mContext, DEVICE_UUID_KEY, uuid);
        }
        return uuid;
    }

    // Reads the developer-options flag from secure settings, treating an absent value as 0 and any
    // positive value as "true".
    public String isDeveloperModel(String param, String callbackId) {
        int devMode = Settings.Secure.getInt(mContext.getContentResolver(), "development_settings_enabled", 0);
        if (devMode > 0) {
            return "true";
        } else {
            return "false";
        }
    }

    // Same rule for the adb flag: absent counts as 0 and "false".
    public String isAdbEnable(String param, String callbackId) {
        int adbEnable = Settings.Secure.getInt(mContext.getContentResolver(), "adb_enabled", 0);
        if (adbEnable > 0) {
            return "true";
        } else {
            return "false";
        }
    }

    // Returns the Wi-Fi MAC reported by the system; a null or empty value is returned as is.
    private static String getWifiMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        if (null != macAddress && macAddress.length() > 0) {
            macAddress = macAddress.replace(":", EMPTY_VALUE);
        }
        return macAddress;
    }


    // Builds a multi-attachment email intent after storage access and lets the user choose the
    // mail app.
    public void mail(final String param, final String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                EmailBodyParam email = null;
                if (!MDTextUtil.isEmpty(param)) {
                    email = MDGsonUtil.getInstance().fromJson(param, EmailBodyParam.class);
                }

                // SEND_MULTIPLE lets EXTRA_STREAM carry a list of attachments.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                String[] tos = new String[email.recipients.size()];
                for (int i = 0; i < tos.length; i++) {
                    tos[i] = email.recipients.get(i);
                }
                emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
                emailIntent.putExtra(Intent.EXTRA_TEXT, email.body);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, email.subject);
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < email.attachments.size(); i++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uris.add(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(email.attachments.get(i)))));
                    } else {
                        uris.add(Uri.parse("file://" + MDFileUtil.getAppSdcardPath() + "/" + MDWebPathUtil.getFsPath(email.attachments.get(i))));
                    }
                }
                try {
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    emailIntent.setType("*/*");
                    // The second setType replaces the first, so the final type is message/rfc822,
                    // which narrows the chooser to mail apps.
                    emailIntent.setType("message/rfc822");
                    // Errors such as no mail app are only logged; the page gets no callback.
                    mContext.startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                } catch (Exception e) {
                    MDModlueUtil.log("mail--------------->" + e.getLocalizedMessage());
                }
            }
        });
    }


    // Synchronous: maps the page's url scheme path to a real file path.
    public String getSchemeURLRealPath(String param, String callbackId) {
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        return MDModlueUtil.getRealFilePath(map.get("url"), mContext.getApplicationContext());
    }


    // Installs the package at appUri, resolved to a real path, after storage access is granted.
    public void installApp(final String param, final String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map<String, String> map = MDGsonUtil.jsonToMap(param);
                AppManager.installApk(MDModlueUtil.getRealFilePath(map.get("appUri"), mContext.getApplicationContext()), mContext);

            }
        });


    }

    // Passes this bridge and the caller's name to AppManager so it can report back through
    // callbackId.
    public void openApp(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        AppManager.openApp(param, mdWebview.getName(), callbackId, mContext, this);
    }


    // Copies a file from filePath into a fixed folder under external storage on a worker thread
    // and replies with the new path.
    public void getSystemFilePath(String param, final String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                // The copy runs off the main thread because it blocks on I/O.
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        Map<String, String> map = MDGsonUtil.jsonToMap(param);
                        String fileName = map.get("fileName");
                        InputStream input = null;
                        FileOutputStream os = null;
                        try {
                            input = MDModlueUtil.getPathStream(map.get("filePath"), mContext);
                            // The destination is <external storage>/<package>/file/<fileName>.
                            String directoryName = Environment.getExternalStorageDirectory().getAbsolutePath();
                            if (directoryName != null) {
                                directoryName += File.separator + mContext.getPackageName() + File.separator + "file/";
                                File folder = new File(directoryName);
                                if (folder.exists()) {
                                    folder.delete();
                                } else {
                                    folder.mkdirs();
                                }
                                File file = new File(folder, fileName);
                                // A name that escapes the folder is rejected: ../x.txt resolves
                                // outside the folder's canonical path and throws, which sends the
                                // error to the page.
                                String folderPath = folder.getCanonicalPath() + File.separator;
                                if (!file.getCanonicalPath().startsWith(folderPath)) {
                                    throw new IOException("Invalid file name: " + fileName);
                                }
                                if (file.exists()) {
                                    file.delete();
                                } else {
                                    file.createNewFile();
                                }
                                os = new FileOutputStream(file);
                                // Copies in 1 KB chunks until read returns no more bytes.
                                byte[] buffer = new byte[1024];
                                int count;
                                while ((count = input.read(buffer)) > 0) {
                                    os.write(buffer, 0, count);
                                }
                                os.close();
                                input.close();

                                JSONObject result = new JSONObject();
                                result.put("path", directoryName + fileName);

                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                info.data = result.toString();
                                info.error = null;
                                // Success is delivered on the main thread because this runs on the
                                // worker thread.
                                excuteCallbackOnMainThread(info);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            excuteCallback(callbackId, null, e.getLocalizedMessage());
                        }
                        // Closes any stream still open, such as after an exception mid-copy; close
                        // errors are only printed.
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (input != null) {

                                input.close();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });



    }


    // Synchronous: returns "true" or "false" for the package named in appBundle.
    public String appIsInstalled(String param, String callbackId) {
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        String bundleId = map.get("appBundle");
        boolean appInstalled = AppManager.isAppInstalled(bundleId, mContext);
        return "" + appInstalled;
    }

    // Restarts the app through AppManager; there is no callback.
    public void rebootApp(String param, String callbackId) {
        AppManager.restartApp(mContext);

    }


    // Starts picking or capturing a photo or video; the result arrives later through
    // onActivityResult under mediaCallbackId.
    public void getMedia(String param, final String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        // Stored before the permission request because the activity result arrives in a separate
        // call that only has these fields.
        mediaCallbackId = callbackId;
        final MDMedia media = MDGsonUtil.getInstance().fromJson(param, MDMedia.class);
        mediaParam = media;
        // Write and camera permissions are both required, even for album picks.
        setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Video supports album and camera sources; for pictures, album goes to
                // openImagePicker and camera to openCameraPhoto.
                if (media.mediaType.equals("video")) {
                    if (media.sourceType.equals("album")) {
                        openVideoPicker();
                    } else if (media.sourceType.equals("camera")) {
                        openVideoCapture(media.cameraId);
                    } else {
                        // Unsupported source or media types are only logged; no callback is sent.
                        ExitState.log("", 2, "" + media.sourceType, 0);
                    }
                } else if (media.mediaType.equals("")) {
                    if (media.sourceType.equals("album")) {
                        openImagePicker();
                    } else if (media.sourceType.equals("camera")) {
                        openCameraPhoto(media.encodingType, media.cameraId);
                    } else {
                        ExitState.log("", 2, "" + media.sourceType, 0);
                    }
                } else {
                    ExitState.log("", 2, "" + media.mediaType, 0);
                }
            }

            @Override
            public void onPermissionDenied(String[] permission) {

            }
        });


    }

    // Copies the file at path or url into the album after storage access and replies with status
    // true.
    public void saveMediaToAlbum(String param, final String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                String path = resolveMediaPath(callbackId, param);
                // resolveMediaPath has already sent the error reply when it returns null.
                if (path == null) return;
                // status true is sent without checking the outcome of the save.
                MDImageUtil.saveImageToAlbum(new File(path), mContext);
                JSONObject json = new JSONObject();
                try {
                    json.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(callbackId, json.toString(), null);
            }
        });


    }

    // Decodes a Base64 image, writes it to path as JPEG or PNG on a worker thread, adds it to the
    // media scanner, and replies with a code.
    public void savePictureToAlbum(String param, final String callbackId) {


        try {
            JSONObject jsonObject = new JSONObject(param);
            final String base64 = jsonObject.optString("base64");
            final int quality = jsonObject.optInt("quality");
            final String format = jsonObject.optString("format");
            final String path = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);
            // An empty base64 value ends the call with no reply.
            if (!TextUtils.isEmpty(base64)) {

                setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                byte[] decodedBytes = null;
                                // When a header such as a data URI prefix is present, only the
                                // text between the first and second comma is decoded.
                                if (base64.contains(",")) {
                                    String[] strings = base64.split(",");
                                    decodedBytes = Base64.decode(strings[1], Base64.NO_WRAP);
                                } else {
                                    decodedBytes = Base64.decode(base64, Base64.DEFAULT);
                                }
                                // Undecodable bytes give a null bitmap, which is reported as code
                                // -1.
                                Bitmap photo = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                                JSONObject jsonObject = new JSONObject();
                                if (photo != null) {

                                    File tempFile = new File(path);
                                    File tempParentFile = new File(tempFile.getParentFile().getPath());
                                    if (!tempParentFile.exists()) {
                                        tempParentFile.mkdirs();
                                    }
                                    if (tempFile.exists()) {
                                        tempFile.delete();
                                    }
                                    try {
                                        tempFile.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    try (FileOutputStream fos = new FileOutputStream(path)) {
                                        Bitmap.CompressFormat compressFormat = null;
                                        // Empty, jpeg or jpg select JPEG, png selects PNG, and
                                        // anything else is refused with code -1. quality comes
                                        // from optInt and is 0 when absent; PNG ignores it.
                                        if (TextUtils.isEmpty(format) || format.toLowerCase().equals("jpeg") || format.toLowerCase().equals("jpg")) {
                                            compressFormat = Bitmap.CompressFormat.JPEG;
                                        } else if (format.toLowerCase().equals("png")) {
                                            compressFormat = Bitmap.CompressFormat.PNG;
                                        } else {
                                            jsonObject.put("code", -1);
                                            jsonObject.put("msg", "不支持的图片格式");
                                            excuteCallback(callbackId, jsonObject.toString(), null);
                                            return;
                                        }

                                        photo.compress(compressFormat, quality, fos);
                                        fos.flush();
                                        // The scan broadcast is sent only for a non-empty file, so
                                        // galleries pick up real images only.
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        File file = new File(path);
                                        if (file.exists() && file.length() > 0) {
                                            Uri uri = Uri.fromFile(file);
                                            intent.setData(uri);
                                            mContext.sendBroadcast(intent);
                                        }
                                        jsonObject.put("code", 0);
                                        excuteCallback(callbackId, jsonObject.toString(), null);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        jsonObject.put("code", -1);
                                        excuteCallback(callbackId, jsonObject.toString(), null);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }).start();
                    }

                    @Override
                    public void onPermissionDenied(String[] permission) {

                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // Starts an audio recording after storage access, with the system recorder app or the in-app
    // recorder, and replies status true at once.
    public void startRecord(String data, String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean usesystem = false;
                // With no data a generated path is used and the in-app recorder starts.
                if (data != null) {
                    try {
                        JSONObject params = new JSONObject(data);
                        if (!TextUtils.isEmpty(params.optString("path"))) {//用户有自定义路径
                            recordFilePath = MDModlueUtil.getRealFilePath(params.optString("path"), mContext);
                        } else {
                            recordFilePath = newAudioFilePath();
                        }
                        usesystem = params.optBoolean("usesystem");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    recordFilePath = newAudioFilePath();
                }
                // usesystem hands recording to another app; the result is copied into
                // recordFilePath in onActivityResult.
                if (usesystem) {
                    openAudioRecorder(recordFilePath);
                } else {
                    setPermiss(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // The in-app path also needs RECORD_AUDIO; if it is denied nothing
                            // records.
                            MDAudioManager.getInstance().startRecord(recordFilePath);
                        }

                        @Override
                        public void onPermissionDenied(String[] permission) {

                        }
                    });
                }
                // status true is sent right after choosing the path, before recording starts and
                // whatever the RECORD_AUDIO outcome.
                JSONObject json = new JSONObject();
                try {
                    json.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(callbackId, json.toString(), null);

            }
        });


    }

    // Launches the system sound recorder with the desired output location under
    // REQUEST_RECORD_AUDIO.
    private void openAudioRecorder(String path) {
        Intent recordAudioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Uri uri = null;
        // From Android 7 a MediaStore row for the path gives a content URI to share instead of a
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentResolver resolver = mContext.getContentResolver();
            ContentValues cv = new ContentValues(1);
            cv.put(MediaStore.Audio.Media.DATA, new File(path).getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        recordAudioIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the audio file name
        // The request code sends the result to the copy step in onActivityResult.
        startActivityForResult(recordAudioIntent, REQUEST_RECORD_AUDIO);
    }

    // Stops the in-app recorder and replies with the file path and duration in whole seconds.
    public void stopRecord(String param, String callbackId) {
        JSONObject json = new JSONObject();
        try {
            long dur = MDAudioManager.getInstance().stopReord();
            json.put("path", MDAudioManager.getInstance().getCurrentFilePath());
            // The duration is divided as a long, so 4500 ms becomes 4.
            json.put("duration", dur / 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The current path is cleared after reading it, so a later stop without a new start
        // reports no path.
        MDAudioManager.getInstance().clearCurrentFilePath();
        excuteCallback(callbackId, json.toString(), null);
    }


    // Plays an audio file after storage access, stopping any recording and earlier playback, and
    // honours the repeats count.
    public void startPlay(final String param, final String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {

                // The path is resolved first; an empty result has already been answered with an
                // error.
                String path = resolveMediaPath(callbackId, param);
                if (TextUtils.isEmpty(path)) return;
                Map<String, String> map = MDGsonUtil.jsonToMap(param);
                try {
                    JSONObject object = new JSONObject(param);
                    repeatCount = object.optInt("repeats", 0);
                    // The stream is opened only to check that the source exists and is closed
                    // right away.
                    InputStream stream = MDModlueUtil.getPathStream(map.get("path"), mContext);
                    if (stream == null) {
                        excuteCallback(callbackId, null, "参数不能为空 ");
                        return;
                    }
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //停止正在进行的录音
                    stopRecord(null, null);
                    // Playing and recording are exclusive: the recording is stopped before this
                    // line, and here the previous player is released.
                    stopPlay(null, null);
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(path);
                        // Synchronous prepare blocks until the source is ready; a failure releases
                        // the player and reports an error.
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ExitState.log("", 2, "播放文件出错", 0);
                        mediaPlayer.release();
                        mediaPlayer = null;
                        excuteCallback(callbackId, null, "播放文件出错");
                        return;
                    }
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            JSONObject json = new JSONObject();
                            try {
                                if (repeatCount == 0) {
                                    json.put("status", true);
                                    excuteCallback(callbackId, json.toString(), null);
                                } else if (repeatCount == -1) {
                                    // -1 turns on looping and restarts, so the completion listener
                                    // does not report again.
                                    mediaPlayer.setLooping(true);
                                    mediaPlayer.start();

                                } else if (repeatCount == 1) {
                                    json.put("status", true);
                                    excuteCallback(callbackId, json.toString(), null);
                                } else {
                                    // More than one play remains: restart and count down, as
                                    // traced at repeatCount.
                                    mediaPlayer.start();
                                    repeatCount--;
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }


    // Switches audio output between earpiece (mode 1) and speaker (any other mode); null input is
    // answered with an error.
    public void setPlayMode(String param, String callbackId) {
        if (param == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            ExitState.log("", 2, "参数不能为空", 0);
        } else {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            try {
                JSONObject object = new JSONObject(param);
                int mode = object.optInt("mode");
                if (mode == 1) {//听筒模式

                    // From Android 5, earpiece output uses communication mode with the speaker
                    // off, and the volume keys control the voice-call stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                    } else {
                        audioManager.setMode(AudioManager.MODE_IN_CALL);//听筒
                    }
                } else {
                    // Back to normal mode, with the microphone unmuted and the speakerphone on.
                    audioManager.setMode(AudioManager.MODE_NORMAL);//正常
                    audioManager.setMicrophoneMute(false);
                    audioManager.setSpeakerphoneOn(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // Sends the task to the background only when hosted by MDMainActivity; true lets it move even
    // when this activity is not the task root.
    public void moveTaskToBack(String param, String callbackId) {
        if (mContext instanceof MDMainActivity) {
            MDMainActivity mainActivity = (MDMainActivity) mContext;
            mainActivity.moveTaskToBack(true);
        }
    }

    // Finishes every activity held in the application's stack.
    public void closeApp(String param, String callbackId) {
        MDApplication.getStack().finishAll();
    }


    // Stops and releases the player; with no player nothing happens, so startPlay can always call
    // it first.
    public void stopPlay(String param, String callbackId) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    // Builds a new file path in an audio folder under the app's storage path, creating the folder
    // if needed; no extension is added.
    private String newAudioFilePath() {
        File file = new File(MDFileUtil.getAppSdcardPath(), "audio");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath() + File.separator + createTimestamp() + "";
    }


    // Opens a video from path or url in an external player.
    public void openVideo(String param, String callbackId) {
        String path = resolveMediaPath(callbackId, param);
        if (path == null) {
            excuteCallback(callbackId, null, EMPTY_VALUE);
        } else {
            openVideoFile(path);
        }
    }

    // Returns the real path for a media request, preferring url over path, or null after replying
    // with an error.
    private String resolveMediaPath(String callbackId, String param) {
        // A null param gets the error reply at once.
        if (param == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            ExitState.log("", 2, "参数不能为空", 0);
            return null;
        }
        String path = null;
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        path = map.get("path");

        String uri = map.get("url");
        if (!TextUtils.isEmpty(uri)) {
            path = map.get("url");
        }

        if (MDTextUtil.isEmpty(path)) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            ExitState.log("", 2, "参数不能为空", 0);
            return null;
        }

        // The chosen value is mapped from the page's scheme to a real path.
        return MDModlueUtil.getRealFilePath(path, mContext);
    }

    // Opens a video in an external app: local files get a file or FileProvider URI, while http and
    // https urls keep their url and a MIME type from the extension.
    private void openVideoFile(String path) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        if (!path.startsWith("http://") &&
                !path.startsWith("https://")
        ) {
            // From Android 7 local files must be shared through FileProvider with read permission
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(path)), "video/*");
            } else {
                i.setDataAndType(Uri.fromFile(new File(path)), "video/*");
            }

        } else {
            // The type comes from the url's extension, so a .mp4 url gets video/mp4; an unknown
            // extension gives a null type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);
            i.setDataAndType(Uri.parse(path), type);
        }
        mContext.startActivity(i);
    }


    // ACTION_GET_CONTENT with a video type lets any content provider supply a video; the result
    // returns under REQUEST_ALBUM_VIDEO.
    private void openVideoPicker() {
        Intent intent = new Intent();
        intent.setType("video/*"); // 选择指定类型的视频文件
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_ALBUM_VIDEO);
    }

    // Records a video into a new file in the app's video folder and returns under
    // REQUEST_CAMERA_VIDEO.
    private void openVideoCapture(int cameraId) {
        takeVideoFile = new File(MDFileUtil.getVideoBaseFile(mContext), createTimestamp() + "");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality extra 1 asks the camera app for high quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        Uri uri = null;
        // From Android 7 the output file is shared through FileProvider rather than as a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", takeVideoFile);
        } else {
            uri = Uri.fromFile(takeVideoFile);
        }
        // cameraId goes in an extra that camera apps may read to choose the front or back camera.
        intent.putExtra("android.intent.extras.CAMERA_FACING", cameraId);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the video file name
        startActivityForResult(intent, REQUEST_CAMERA_VIDEO);
    }

    // Takes a photo into a new file named by timestamp and imageType; the result returns under
    // REQUEST_CAMERA_PHOTO.
    private void openCameraPhoto(String imageType, int cameraId) {
        try {
            File baseFile = MDFileUtil.getPhotoBaseFile(mContext.getApplicationContext());
            String timestamp = createTimestamp();
            // imageType becomes the extension, so jpg gives a name ending in .jpg.
            String name = timestamp + "." + imageType;
            takePhotoFile = new File(baseFile, name);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = null;
            // From Android 7 a MediaStore row for the file supplies the content URI passed as
            // EXTRA_OUTPUT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentResolver resolver = mContext.getContentResolver();
                ContentValues cv = new ContentValues(1);
                cv.put(MediaStore.Images.Media.DATA, takePhotoFile.getAbsolutePath());
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            } else {
                uri = Uri.fromFile(takePhotoFile);
            }
            intent.putExtra("android.intent.extras.CAMERA_FACING", cameraId);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the image file name
            startActivityForResult(intent, REQUEST_CAMERA_PHOTO);
        } catch (Exception e) {
            // If the camera cannot be opened the error is only logged and the page gets no
            // callback.
            e.printStackTrace();
            ExitState.log("JSBridge", 1, "打开相机失败", 0);
        }
    }

    // ACTION_PICK on external images; the chosen URI returns under REQUEST_ALBUM_PHOTO.
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_ALBUM_PHOTO);
    }

    private String createTimestamp() {
        return new SimpleDateFormat("", Locale.getDefault()).format(new Date());
    }

    // Replies to the getMedia caller with the compressed path, the original path and, for
    // destinationType base64, their Base64 encodings.
    private void sendImageResult(boolean isSuccess, String filePath, String originalPath, String base64, String msg) {
        JSONObject retJson = new JSONObject();
        String originalBase64 = null;
        // Encoding runs only for base64 results and only for files that exist.
        if (mediaParam.destinationType.equals("base64")) {
            File imageFile = null;
            if (filePath != null) {
                imageFile = new File(filePath);
                if (imageFile.exists()) {
                    base64 = MDImageUtil.encodeImageTo64(imageFile);
                }
            }

            if (originalPath != null) {
                imageFile = new File(originalPath);
                if (imageFile.exists()) {
                    originalBase64 = MDImageUtil.encodeImageTo64(imageFile);
                }
            }
        }

        // Each key is added only when its path is non-empty.
        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(filePath)) {
                    retJson.put("data", filePath);
                }
                if (!TextUtils.isEmpty(filePath)) {
                    retJson.put("", base64);
                }
                if (!TextUtils.isEmpty(originalPath)) {
                    retJson.put("originData", originalPath);
                }
                if (!TextUtils.isEmpty(originalPath)) {
                    retJson.put("originBase64", originalBase64);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(mediaCallbackId, retJson.toString(), null);
        } else {
            // Failures reply with an error only.
            excuteCallback(mediaCallbackId, null, "获取照片出错");
        }

    }

    // Replies with the video path and its duration in milliseconds as MediaPlayer reports it.
    private void sendVideoResult(boolean isSuccess, String dataPath, int duration, String msg) {
        JSONObject retJson = new JSONObject();
        if (isSuccess) {
            try {
                if (!TextUtils.isEmpty(dataPath)) {
                    retJson.put("data", dataPath);
                }
                if (!TextUtils.isEmpty(dataPath)) {
                    // duration is sent only together with a path.
                    retJson.put("duration", duration);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(mediaCallbackId, retJson.toString(), null);
        } else {
            excuteCallback(mediaCallbackId, null, "获取照片出错");
        }
    }

    // Routes activity results: first the all-files access return, then media and recording results
    // for RESULT_OK, and a cancel reply for RESULT_CANCELED.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Checked before resultCode because the decision comes from
        // Environment.isExternalStorageManager, not from what the settings screen returns.
        if (requestCode == REQUEST_ALL_FILES_ACCESS && pendingPermission != null && Environment.isExternalStorageManager()) {
            pendingPermission.onPermissionGranted();
        }

        // All success branches need RESULT_OK; other codes besides cancel are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera photo is compressed off the main thread; the task reads the photo
                // file and options captured here.
                case REQUEST_CAMERA_PHOTO: //相机拍照
                    TaskParams taskParams = new TaskParams();
                    taskParams.type = TASK_TYPE_CAMERA_PHOTO;
                    taskParams.put("mdMedia", this.mediaParam);
                    taskParams.put("takePhotoPath", takePhotoFile);
                    MediaConvertTask convertTask = new MediaConvertTask(mContext.getApplicationContext());
                    convertTask.execute(taskParams);

                    break;

                case REQUEST_ALBUM_PHOTO: //相册选择图片
                    //耗时操作放入异步线程
                    String albumPhotoPath = MDUriUtils.getPath(mContext, intent.getData());
                    // The album path is resolved on the main thread from the returned URI; only
                    // compression is moved to the task.
                    TaskParams albumParam = new TaskParams();
                    albumParam.type = TASK_TYPE_ALBUM_PHOTO;
                    albumParam.put("mdMedia", this.mediaParam);
                    albumParam.put("", albumPhotoPath);
                    MediaConvertTask task = new MediaConvertTask(mContext.getApplicationContext());
                    task.execute(albumParam);
                    break;

                case REQUEST_ALBUM_VIDEO: //相册选择视频
                    // A temporary player reads the duration and is released in finally whether or
                    // not preparing works.
                    MediaPlayer player = new MediaPlayer();
                    String path = MDUriUtils.getPath(mContext, intent.getData());
                    try {
                        player.setDataSource(path);
                        player.prepare();
                        int duration = player.getDuration();
                        sendVideoResult(true, path, duration, null);
                    } catch (Exception e) {
                        //读取视频失败时不回调
                    } finally {
                        player.release();
                    }
                    break;

                case REQUEST_CAMERA_VIDEO://相机拍视频

                    // The camera video is read back from takeVideoFile, which was set before
                    // launching the camera.
                    MediaPlayer cameraPlayer = new MediaPlayer();
                    try {
                        cameraPlayer.setDataSource(takeVideoFile.getPath());
                        cameraPlayer.prepare();
                        int duration = cameraPlayer.getDuration();
                        sendVideoResult(true, takeVideoFile.getPath(), duration, null);
                    } catch (Exception e) {
                        //读取视频失败时不回调
                    } finally {
                        cameraPlayer.release();
                    }
                    break;

                case REQUEST_RECORD_AUDIO:
                    String recordedAudioPath = MDUriUtils.getPath(mContext, intent.getData());
                    // The recorder's own file is copied to recordFilePath, so the page finds the
                    // recording where it asked.
                    copyFile(new File(recordedAudioPath), new File(recordFilePath));
                    break;

                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported only when a media request is waiting for a reply.
            if (!TextUtils.isEmpty(mediaCallbackId)) {
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The cancel goes out as an error whose text is a small JSON object with msg.
                excuteCallback(mediaCallbackId, null, retJson.toString());
            }
        }

        // The base module still sees every result after this class has handled it.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    // Moves photo compression to a background thread, then sends the reply from onPostExecute on
    // the main thread.
    class MediaConvertTask extends AsyncTask<TaskParams, Void, TaskResult> {
        private Context context;

        public MediaConvertTask(Context context) {
            this.context = context;
        }

        /**
         * Compresses the photo named in the task params and fills a TaskResult with success, both
         * paths, or an error text.
         */
        protected TaskResult runMediaTask(TaskParams... params) {
            TaskParams taskParams = params[0];
            // A null params entry yields a null result, which handleMediaResult ignores.
            if (taskParams == null) return null;
            TaskResult result = new TaskResult();
            switch (taskParams.type) {
                case TASK_TYPE_CAMERA_PHOTO:
                    File photoFile = (File) taskParams.data.get("takePhotoPath");
                    MDMedia mdMedia = (MDMedia) taskParams.data.get("mdMedia");
                    result.type = TASK_TYPE_CAMERA_PHOTO;
                    // Compression writes a new file, so the original camera file stays in place.
                    String savePhotoPath = compressPhoto(photoFile, mdMedia);
                    if (savePhotoPath != null) {
                        // The original file, not the compressed copy, is what goes to the album.
                        if (mdMedia.saveToPhotoAlbum) {
                            MDImageUtil.saveImageToAlbum(photoFile, context);
                        }
                        result.success = true;
                        result.put("originPhotoPath", photoFile.getAbsolutePath());
                        result.put("savePhotoPath", savePhotoPath);
                    } else {
                        result.put("error", "操作出错,请重试");
                    }
                    break;
                case TASK_TYPE_ALBUM_PHOTO:
                    String originPath = taskParams.data.get("").toString();
                    MDMedia albumMedia = (MDMedia) taskParams.data.get("mdMedia");
                    result.type = TASK_TYPE_ALBUM_PHOTO;
                    // Album photos are compressed the same way but never saved to the album again,
                    // since they came from it.
                    String albumSavePhotoPath = compressPhoto(new File(originPath), albumMedia);
                    if (albumSavePhotoPath != null) {
                        result.success = true;
                        result.put("originPhotoPath", originPath);
                        result.put("savePhotoPath", albumSavePhotoPath);
                    } else {
                        result.put("error", "操作出错,请重试");
                    }
                    break;

                case REQUEST_ALL_FILES_ACCESS:
                    if (pendingPermission != null) {
                        pendingPermission.onPermissionGranted();
                    }
                    break;

            }
            return result;
        }

        /**
         * Runs on the background thread.
         */
        @Override
        protected TaskResult doInBackground(TaskParams... params) {
            return runMediaTask(params);

        }

        /**
         * Runs on the main thread after the background work.
         */
        @Override
        protected void onPostExecute(TaskResult taskResult) {
            handleMediaResult(taskResult);
        }

        /**
         * A null result sends nothing; camera and album results send the same image reply.
         */
        protected void handleMediaResult(TaskResult taskResult) {
            if (taskResult == null) return;
            switch (taskResult.type) {
                case TASK_TYPE_CAMERA_PHOTO:
                    sendMediaResult(taskResult);
                    break;


                case TASK_TYPE_ALBUM_PHOTO:
                    sendMediaResult(taskResult);
                    break;
            }
        }


        /**
         * Turns the result map into strings, letting absent entries stay null, and hands them to
         * sendImageResult.
         */
        private void sendMediaResult(TaskResult taskResult) {
            Object originPhotoPathValue = taskResult.data.get("originPhotoPath");
            Object savePhotoPathValue = taskResult.data.get("savePhotoPath");
            String savePhotoPath = (savePhotoPathValue == null ? null : savePhotoPathValue.toString());
            String originPhotoPath = (originPhotoPathValue == null ? null : originPhotoPathValue.toString());
            Object errorValue = taskResult.data.get("error");
            String error = (errorValue == null ? null : errorValue.toString());
            sendImageResult(taskResult.success, savePhotoPath, originPhotoPath, null, error);
        }

        /**
         * Writes a resized, re-encoded copy into the compress folder and returns its path, or null
         * on failure.
         */
        private String compressPhoto(File originImage, MDMedia mdMedia) {
            File dir = MDFileUtil.getPhotoCompressBaseFile(context);
            String suffix = null;
            // Only the exact string jpg gives a jpg suffix; any other value, including jpeg, gives
            // png.
            if (mdMedia.encodingType.equals("jpg")) {
                suffix = "jpg";
            } else {
                suffix = "png";
            }
            File saveFile = new File(dir, createTimestamp() + "." + suffix);
            // quality, targetWidth and targetHeight from the page's options control the copy.
            boolean saveResult = MDImageUtil.savePhotoImage(originImage, saveFile, mdMedia.quality, mdMedia.targetWidth, mdMedia.targetHeight);
            if (saveResult) {
                return saveFile.getPath();
            } else {
                return null;
            }
        }
    }


    // Entry point for page calls: NativeMethodDispatcher looks up and invokes the method on this
    // bridge.
    @Override
    public String callNative(String moduleName, String methodName, String params) {
        return NativeMethodDispatcher.callNative(this, moduleName, methodName, params);
    }

    // The dispatcher decides which thread each method runs on.
    @Override
    public int threadModel(String methodName) {
        return NativeMethodDispatcher.threadModel(methodName);
    }


    // Copies one file to another in 4 KB chunks; a missing source copies nothing.
    private void copyFile(File oldFile, File outFile) {
        if (oldFile == null || !oldFile.exists()) return;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(oldFile);

            fos = new FileOutputStream(outFile);

            byte[] buffer = new byte[4096];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally; errors while closing are ignored.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();

                }
            } catch (Exception e) {

            }

        }

    }

    // Reports {"status":true|false} for back history: without a param for this webview, with a
    // name for the named webview. Invalid JSON gives false.
    public void canGoBack(String param, String callbackId) {
        boolean status = false;

        if (MDTextUtil.isEmpty(param)) {
            status = mdWebview.canGoBack();
        } else {
            try {
                JSONObject object = new JSONObject(param);
                String name = object.optString("name");
                status = mdWebview.getMDWindow().canGoBack(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("status", status);
            excuteCallback(callbackId, object.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // Goes back in this webview, or in the named webview through the window.
    public void goBack(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            mdWebview.goBack();
        } else {
            try {
                JSONObject object = new JSONObject(param);
                String name = object.optString("name");
                mdWebview.getMDWindow().goBack(name, mdWebview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // Forward-history check with the same param rule and reply shape as canGoBack.
    public void canGoForward(String param, String callbackId) {
        boolean status = false;

        if (MDTextUtil.isEmpty(param)) {
            status = mdWebview.canGoForward();
        } else {
            try {
                JSONObject object = new JSONObject(param);
                String name = object.optString("name");
                status = mdWebview.getMDWindow().canGoForward(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("status", status);
            excuteCallback(callbackId, object.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // Goes forward in this webview or in the named one.
    public void goForward(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            mdWebview.goForward();
        } else {
            try {
                JSONObject object = new JSONObject(param);
                String name = object.optString("name");
                mdWebview.getMDWindow().goForward(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // Replies with the path of a PNG copy of the app icon, creating the copy the first time.
    public void getAppIcon(String param, String callbackId) {
        String iconPath = MDFileUtil.getAppSdcardPath() + File.separator + "appIcon.png";
        File file = new File(iconPath);
        // The copy is made once; later calls reuse the existing file.
        if (!file.exists()) {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
                BitmapDrawable bd = (BitmapDrawable) applicationInfo.loadIcon(packageManager);
                Bitmap bitmap = bd.getBitmap();
                // Written with quality 80.
                MDImageUtil.saveCompressBitmap(bitmap, file, 80);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The path is reported even when looking up the app info failed and no file was written.
        JSONObject json = new JSONObject();
        try {
            json.put("url", iconPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, json.toString(), null);
    }


    // Sets the launcher badge count from number; an empty value leaves the badge unchanged.
    public void setAppIconBadge(String param, String callbackId) {
        try {
            JSONObject object = new JSONObject(param);
            String badge = object.optString("number");
            if (!MDTextUtil.isEmpty(badge)) {
                int count = Integer.parseInt(badge);
                BadgeUtil.setBadgeCount(mContext, count);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Sets screen brightness and replies with the previous value.
    public void setBrightness(String param, String callbackId) {
        Map<String, Float> map = new ArrayMap<>();
        float currentValue = MDBrightnessUtil.getScreenBrightness(mContext);
        // The stored 0–255 brightness becomes a 0–1 fraction, so 128 becomes about 0.502.
        currentValue /= 255;
        map.put("value", currentValue);
        try {
            JSONObject js = new JSONObject(param);
            // The new value is passed as given, so the page should send the same 0–1 scale.
            float valueToSet = (float) js.optDouble("value");
            MDBrightnessUtil.setScreenBrightness((Activity) mContext, valueToSet);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, MDJsonUtil.toJson(map), null);
    }

    // Switches status bar icons between light and dark; empty input is ignored.
    public void setStatusBarStyle(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        try {
            JSONObject js = new JSONObject(param);
            // Any style other than dark is treated as light.
            String style = js.optString("style", "light");
            // A first light-mode call returns an int that the following dark or light call
            // receives.
            int color = StatusBarUtils.StatusBarLightMode((Activity) mContext);

            if ("dark".equals(style)) {
                StatusBarUtils.StatusBarDarkMode((Activity) mContext, color);
            } else {
                StatusBarUtils.StatusBarLightMode((Activity) mContext, color);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Stores param as the result extra of MDMainActivity; the calling app receives it when the
    // activity finishes.
    public void setAppResult(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        final Intent intent = new Intent();
        intent.putExtra("result", param);
        // A host other than MDMainActivity gets no result.
        if (mContext instanceof MDMainActivity) {
            ((MDMainActivity) mContext).setResult(Activity.RESULT_OK, intent);
        }


    }

    // Hides the soft keyboard; nothing happens when no view has focus.
    public void closeKeyboard(String param, String callbackId) {
        if (mContext == null || ((MDMainActivity) mContext).getCurrentFocus() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // The focused view's window token tells the input method which window to close it for.
            inputMethodManager.hideSoftInputFromWindow(((MDMainActivity) mContext).getCurrentFocus().getWindowToken(), 0);
        }

    }

    // Extracts a zip after storage access on a background task and replies with a code.
    public void unZip(final String param, final String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map<String, String> map = MDGsonUtil.jsonToMap(param);
                String sourcePath = map.get("sourcePath");
                String destPath = map.get("");
                String fileName = map.get("fileName");
                // The host is cast to MDMainActivity, so unzip needs that activity.
                final UnzipTask task = new UnzipTask(((MDMainActivity) mContext), sourcePath, destPath, callbackId, fileName);
                task.execute();
            }
        });


    }

    //检测权限是不是能调起系统弹框
    public void checkApiPermiss(String param, final String callbackId) {
        // Reports whether permissions are granted without asking the user. Codes: 0 all granted;
        // -1 some not granted, listed in permissList; -2 none requested, or one excluded at
        // packaging; -3 the packaged mapping or config is missing.
        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("检测权限不能为空");
            return;
        }


        try {
            JSONObject params = new JSONObject(param);
            // A non-empty type array selects the mapping path; otherwise explicit names in
            // permissList are checked.
            JSONArray types = params.optJSONArray("type");
            JSONObject resultValue = new JSONObject();
            String[] permissions;
            if (types != null && types.length() != 0) {
                List<String> listPer = new ArrayList<>();
                for (int i = 0; i < types.length(); i++) {
                    String type = types.getString(i);
                    String[] per = ApiPermissionMapper.getInstance().getPermissions(type, mContext);
                    // One unknown type fails the whole call with -3, without checking the other
                    // types.
                    if (per == null) {
                        resultValue.put("code", -3);
                        resultValue.put("msg", "当前打包项目版本太旧，不支持新版权限");
                        excuteCallback(callbackId, resultValue.toString(), null);
                        return;
                    } else {
                        listPer.addAll(new ArrayList<>(Arrays.asList(per)));
                    }
                }


                permissions = listPer.toArray(new String[0]);

                // Types that map to no permissions give -2.
                if (listPer.size() == 0) {
                    resultValue.put("code", -2);
                    resultValue.put("msg", "");
                    excuteCallback(callbackId, resultValue.toString(), null);
                    return;
                }


            } else {
                //有些特殊权限不能用type值匹配

                JSONArray jsonArray = params.optJSONArray("permissList");
                permissions = new String[jsonArray.length()];

                // The explicit-name path needs a packaged permission config, which is Base64 JSON
                // text in the build config.
                String valueContent = (String) MDBuildConfigUtil.getBuildConfigValue(mContext, MDConstants.PERMISSCONTENT);
                if (MDTextUtil.isEmpty(valueContent)) {
                    resultValue.put("code", -3);
                    resultValue.put("msg", "当前打包项目版本太旧，不支持新版权限");
                    excuteCallback(callbackId, resultValue.toString(), null);
                    return;
                }
                String content = new String(Base64.decode(valueContent, Base64.DEFAULT));

                PermissonParams per = MDGsonUtil.getInstance().fromJson(content, PermissonParams.class);
                // unSelect lists permission groups not chosen at packaging time.
                List<PermissonParams.permissonItem> items = per.unSelect;

                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.get(i) instanceof String) {
                        String pname = (String) jsonArray.get(i);
                        for (PermissonParams.permissonItem permiss : items) {
                            // A requested name in any unselected group ends the call with -2, even
                            // if other names are valid.
                            if (permiss.permissions.contains(pname)) {
                                resultValue.put("code", -2);
                                resultValue.put("msg", "");
                                excuteCallback(callbackId, resultValue.toString(), null);
                                return;
                            }
                        }
                        permissions[i] = pname;
                    }
                }

            }


            // checkPermiss returns the names not yet granted; an empty list means all are granted.
            List<String> uncheckPermiss = checkPermiss(permissions);

            JSONArray unCheckArray = new JSONArray();

            try {
                if (uncheckPermiss.size() == 0) {
                    resultValue.put("code", 0);
                } else {
                    for (int i = 0; i < uncheckPermiss.size(); i++) {
                        unCheckArray.put(uncheckPermiss.get(i));
                    }

                    resultValue.put("permissList", unCheckArray);
                    // For example, with two names of which the second is not granted, the reply is
                    // code -1 with permissList holding that second name.
                    resultValue.put("code", -1);
                    resultValue.put("msg", "平台权限已勾选，但是用户未授权");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            excuteCallback(callbackId, resultValue.toString(), null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //主动进行权限申请
    public void requireApiPermiss(String param, final String callbackId) {
        // Asks the user for permissions given by type or by explicit name and replies status true,
        // or status false with the denied names.
        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("检测权限不能为空");
            return;
        }


        try {
            JSONObject params = new JSONObject(param);
            JSONArray types = params.optJSONArray("type");

            String[] permissions;
            if (types != null && types.length() != 0) {
                List<String> listPer = new ArrayList<>();
                for (int i = 0; i < types.length(); i++) {
                    String type = types.getString(i);
                    String[] per = ApiPermissionMapper.getInstance().getPermissions(type, mContext);
                    // An unknown type ends the call with status false and a message, before
                    // anything is requested.
                    if (per == null) {
                        JSONObject resultValue = new JSONObject();
                        try {
                            resultValue.put("status", false);
                            resultValue.put("msg", "当前打包项目版本过低，请联系examplesoft开发人员升级项目版本");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        excuteCallback(callbackId, resultValue.toString(), null);
                        return;

                    } else
                        listPer.addAll(new ArrayList<>(Arrays.asList(per)));
                }

                permissions = listPer.toArray(new String[0]);

            } else {
                // Without types the names come straight from permissList.
                JSONArray jsonArray = params.optJSONArray("permissList");
                permissions = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.get(i) instanceof String)
                        permissions[i] = (String) jsonArray.get(i);
                }

            }

            setPermiss(true, false, permissions, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    JSONObject resultValue = new JSONObject();
                    try {
                        resultValue.put("status", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    excuteCallback(callbackId, resultValue.toString(), null);
                }

                @Override
                public void onPermissionDenied(String[] permission) {
                    JSONObject resultValue = new JSONObject();
                    try {
                        JSONArray array = new JSONArray();
                        for (int i = 0; i < permission.length; i++) {
                            array.put(permission[i]);
                        }
                        // The denied list is the array setPermiss passes to this callback.
                        resultValue.put("status", false);
                        resultValue.put("permissList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    excuteCallback(callbackId, resultValue.toString(), null);

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 设置无需强制申请的api权限
     * <p>
     * type 0：添加，1：查询，2：移除
     *
     * @param param
     * @param callbackId
     */
    public void setNotRequireApiPermiss(String param, String callbackId) {
        // The type value defaults to 0 when absent, so a call without it adds names.
        try {
            JSONObject js = new JSONObject(param);
            int type = js.optInt("type");
            JSONArray requirePermissions = js.optJSONArray("permissList");
            JSONObject resultValue = new JSONObject();
            MDSharedPreference sharedPreference = new MDSharedPreference(mContext);
            switch (type) {
                case 0:
                    for (int i = 0; i < requirePermissions.length(); i++) {
                        if (requirePermissions.get(i) instanceof String) {
                            // Additions go into the shared static set, with the time in
                            // milliseconds recorded per name.
                            MDConstants.apiPermissSet.add((String) requirePermissions.get(i));
                            long time = new Date().getTime();
                            MDConstants.apiPermissSetTime.put((String) requirePermissions.get(i), time + "");
                        }
                    }

                    String jsonString = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                    // The set is saved as JSON under apiPermiss, so it can be loaded again after
                    // restart; the times map is not saved here.
                    MDSharedPreference.saveData(mContext, "apiPermiss", jsonString);
                    resultValue = new JSONObject();
                    resultValue.put("status", true);
                    excuteCallback(callbackId, resultValue.toString(), null);
                    break;

                // Query returns the current set, or an empty array when it is empty or null.
                case 1:
                    try {
                        JSONArray array = new JSONArray();
                        resultValue = new JSONObject();
                        if (MDConstants.apiPermissSet != null && MDConstants.apiPermissSet.size() > 0) {
                            for (String permiss : MDConstants.apiPermissSet) {
                                array.put(permiss);
                            }

                        }
                        resultValue.put("status", true);
                        resultValue.put("permissList", array);
                        excuteCallback(callbackId, resultValue.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    for (int i = 0; i < requirePermissions.length(); i++) {
                        if (requirePermissions.get(i) instanceof String) {
                            // Removal affects only names already in the set and drops their
                            // recorded time too.
                            if (MDConstants.apiPermissSet.contains(((String) requirePermissions.get(i)))) {
                                MDConstants.apiPermissSet.remove(((String) requirePermissions.get(i)));
                                MDConstants.apiPermissSetTime.remove(requirePermissions.get(i));
                            }
                        }
                    }
                    jsonString = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                    MDSharedPreference.saveData(mContext, "apiPermiss", jsonString);
                    resultValue = new JSONObject();
                    resultValue.put("status", true);
                    excuteCallback(callbackId, resultValue.toString(), null);
                    break;

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Downloads splash images listed in data after storage access and replies code 0.
    public void saveSplash(final String param, final String callbackId) {
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                try {
                    if (MDTextUtil.isEmpty(param)) {
                        MDModlueUtil.log("参数不能为空");
                        return;
                    }
                    JSONObject obj = new JSONObject(param);
                    JSONArray array = obj.optJSONArray("data");
                    // An empty data array ends the call without a reply.
                    if (array.length() < 1)
                        return;

                    ArrayList<SplashEntity> splashList = new ArrayList<>();
                    SplashEntity entity = null;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        entity = MDGsonUtil.getInstance().fromJson(item.toString(), SplashEntity.class);
                        splashList.add(entity);
                    }

                    try {
                        // The reply is sent from the download callback, so it arrives only after
                        // the downloads finish.
                        SplashDownloadUtil.downloadSplashImg(mContext, splashList, new SplashDownloadUtil.DownloadResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                //不管怎么样都返回正常处理
                                JSONObject returnObj = new JSONObject();
                                try {
                                    returnObj.put("code", 0);
                                    excuteCallback(callbackId, returnObj.toString(), null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void cleanCookie(String param, String callbackId) {
        // CookieSyncManager is set up so the removal is synced on older Android versions as well.
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        if (mdWebview != null) {
            // true clears disk files as well as the in-memory cache of this webview.
            mdWebview.clearCache(true);
        }
        // The cookie copy kept in app preferences is removed too, so it cannot be restored later.
        PrefsStore.getInstance(mContext).remove("MDCookie");


    }


    // Opens this app's system details page and replies code 0 at once, without waiting for the
    // user.
    public void forwardToSettings(String param, String callbackId) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        mContext.startActivity(intent);
        handleCallback(buildResultJson(0, "", ""), callbackId);

    }


    // Sets the global flag that controls continued JavaScript running; an absent key sets false.
    public void setWebviewJSStatus(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        try {
            JSONObject details = new JSONObject(param);
            MDConstants.ISCONTINUERUNJS = details.optBoolean("isContinusRunJS", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前网络APN信息
     *
     * @param param
     * @param callbackId
     */
    public void getApn(String param, String callbackId) {

        // Replies with the active network's extra info; with no active network result is left out,
        // because buildResultJson drops empty content.
        ConnectivityManager manager =

                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = manager.getActiveNetworkInfo();

        handleCallback(buildResultJson(0, "", netWorkInfo != null ? netWorkInfo.getExtraInfo() : null), callbackId);

    }


    // Runs extraction on a background thread and reports {"code":0} on success or {"code":-1} on
    // failure from the main thread.
    class UnzipTask extends AsyncTask<Void, Void, Boolean> {
        private String sourcePath;
        private String destPath;
        private String callbackId;
        private String fileName;
        private MDMainActivity activity;

        //传入页面和路径，解压到目标路径
        public UnzipTask(MDMainActivity activity, String sourcePath, String destPath, String callbackId, String fileName) {
            this.activity = activity;
            this.sourcePath = sourcePath;
            this.destPath = destPath;
            this.callbackId = callbackId;
            this.fileName = fileName;
        }

        /**
         * Background thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return ZipUtil.unzip(activity, sourcePath, destPath, fileName);
        }

        /**
         * Main thread.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            onUnzipFinished(result);
        }

        protected void onUnzipFinished(boolean result) {
            int code = -1;
            String msg = "";
            if (result) {
                code = 0;
                msg = "";
                // On success the app's current version name is saved in PrefsStore.
                PrefsStore.getInstance(activity).saveAppVersion(MDNativeUtils.getAppVersionName(activity));
            } else {
                code = -1;
                msg = "";
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("code", code);
                obj.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            excuteCallback(callbackId, obj.toString(), null);
        }
    }


    // Static nested class, so it holds no reference to the bridge, and the webview is held only
    // weakly while the permission dialog is open.
    static class SmsPermissionListener implements PermissionUtils.OnPermissionListener {
        /**
         * Weak reference: once the webview is gone, get returns null.
         */
        WeakReference<MDWebview> webviewRef;
        String callbackId;
        SmsParam smsParam;

        public SmsPermissionListener(MDWebview webview, String callbackId, SmsParam smsParam) {
            this.webviewRef = new WeakReference<>(webview);
            this.callbackId = callbackId;
            this.smsParam = smsParam;

        }

        @Override
        public void onPermissionGranted() {
            // The webview is read when permission is granted, not when the listener was created.
            sendSmsAndReport(webviewRef.get(), callbackId, smsParam);
        }

        @Override
        public void onPermissionDenied(String[] permission) {

        }


        /**
         * Sends the same text to every number when text is non-empty and then replies status true.
         */
        private void sendSmsAndReport(MDWebview webview, String callbackId, SmsParam param) {
            if (!TextUtils.isEmpty(param.text)) {
                SmsManager smsManager = SmsManager.getDefault();
                for (int i = 0; i < param.numbers.size(); i++) {
                    // No sent or delivery intents are passed, so there is no report from the radio
                    // and status true does not confirm delivery.
                    smsManager.sendTextMessage(param.numbers.get(i), null, param.text, null, null);
                }

            }
            // status true is sent even when text was empty and nothing was sent.
            Map<String, Object> map = new HashMap<>();
            map.put("status", true);
            CallbackInfo info = new CallbackInfo();
            info.callbackId = callbackId;
            info.data = MDGsonUtil.getInstance().toJson(map);
            webview.excuteCallback(info);

        }

    }

}
