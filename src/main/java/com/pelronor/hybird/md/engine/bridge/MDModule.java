/*
 * Base class for native modules that a hybrid web view calls into. Each instance holds a context,
 * the MDWebview it serves, and a ModuleMethodHandler built from itself, which answers
 * getModuleExecuteInfo lookups. Results go back to the page through the web view's callback
 * methods. Events, inserted views, activity results and key events go through the web view's
 * MDWindow. Permission requests start in the two-argument setPermiss, which runs PermissionUtils
 * on the UI thread, and pass to the four-argument setPermiss. That overload asks PermissionX and
 * records each denied permission and its time in MDConstants and shared preferences, so later
 * filtered requests skip it.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ForwardScope;
import com.pelronor.ModuleExecuteInfo;
import com.pelronor.ModuleMethodHandler;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 模块基类
 */
public abstract class MDModule {
    /**
     * Built in the constructor from this module; getModuleExecuteInfo reads it and returns null
     * only if the field has been set to null.
     */
    ModuleMethodHandler moduleMethodHandler;
    protected Context mContext;
    private String moduleName;
    protected MDWebview mdWebview;

    /**
     * The context and web view can later be replaced through setContext and setMDWebview, while
     * the method handler stays bound to this instance.
     */
    public MDModule(Context context, MDWebview mdWebview) {
        this.mContext = context;
        this.mdWebview = mdWebview;
        this.moduleMethodHandler = new ModuleMethodHandler(this);
    }

    /**
     * Overridable cleanup hook with an empty default; onDestroy is final and empty, so subclasses
     * put their release logic here instead.
     */
    public void clean() {
    }

    /**
     * Returns, in input order and keeping duplicates, the permissions that PermissionX reports as
     * not granted for mContext; an empty or all-granted input gives an empty list, and a null
     * array throws NullPointerException.
     */
    public List<String> checkPermiss(String[] permissions) {
        List<String> needPermiss = new ArrayList();
        for (int i = 0; i < permissions.length; i++) {
            if (!PermissionX.isGranted(this.mContext, permissions[i])) {
                needPermiss.add(permissions[i]);
            }
        }
        return needPermiss;
    }

    /**
     * With autoRequest false nothing is requested and the listener is never called; only a log
     * line is written. mContext must be an MDMainActivity, or the cast in the request chain throws
     * ClassCastException.
     */
    public void setPermiss(boolean autoRequest, boolean filterApi, String[] permiss, final PermissionUtils.OnPermissionListener listener) {
        if (autoRequest) {
            if (filterApi) {
                // skip permissions that were already denied before
                String[] filteredPermiss = new String[permiss.length];
                // j counts the kept permissions; for [CAMERA, LOCATION] with CAMERA already in
                // apiPermissSet, the loop leaves [LOCATION, null] and j = 1, so the copy below
                // yields [LOCATION].
                int j = 0;
                for (String permission : permiss) {
                    if (!MDConstants.apiPermissSet.contains(permission)) {
                        filteredPermiss[j] = permission;
                        j++;
                    }
                }
                // filteredPermiss[0] is filled only if at least one permission survived filtering.
                // Otherwise no request is made and the listener is never called.
                if (filteredPermiss == null || filteredPermiss.length < 1 || MDTextUtil.isEmpty(filteredPermiss[0])) {
                    MDModlueUtil.log("当前权限被禁止申请：" + Arrays.toString(permiss));
                    return;
                }
                // Copies only the first j entries so that no null slots reach PermissionX.
                String[] trimmedPermiss = new String[j];
                for (int i = 0; i < j; i++) {
                    trimmedPermiss[i] = filteredPermiss[i];
                }
                permiss = trimmedPermiss;
            }
            // PermissionX asks for the permissions; those the user has blocked from further
            // prompts go to the forward callback, which offers a dialog leading to the system
            // settings.
            PermissionX.init((MDMainActivity) this.mContext).permissions(permiss).onForwardToSettings(new ForwardToSettingsCallback() {

                @Override
                public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                    scope.showForwardToSettingsDialog(deniedList, "您需要在设置中允许此权限才能使用该功能", "设置", "取消");
                }
            }).request(new RequestCallback() {

                @Override
                public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                    // A full grant notifies the listener and records nothing in the denied set.
                    if (allGranted) {
                        listener.onPermissionGranted();
                        return;
                    }
                    // On denial, only the denied list reaches the listener.
                    listener.onPermissionDenied(deniedList.toArray(new String[deniedList.size()]));
                    // remember the denied permissions and when they were denied
                    for (int i = 0; i < deniedList.size(); i++) {
                        // Adds each denied permission, with the current epoch time in milliseconds
                        // as a string, to the static collections. Both collections are then
                        // serialized whole to JSON and stored under the keys apiPermiss and
                        // apiPermissTime. Because apiPermissSet now holds these permissions, later
                        // requests in this process with filterApi set leave them out.
                        MDConstants.apiPermissSet.add(deniedList.get(i));
                        long time = new Date().getTime();
                        MDConstants.apiPermissSetTime.put(deniedList.get(i), time + "");
                        new MDSharedPreference(MDModule.this.mContext);
                        String apiPermiss = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                        String apiPermissTime = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSetTime);
                        MDSharedPreference.saveData(MDModule.this.mContext, "apiPermiss", apiPermiss);
                        MDSharedPreference.saveData(MDModule.this.mContext, "apiPermissTime", apiPermissTime);
                    }
                }
            });
            return;
        }
        MDModlueUtil.log("无法获取权限，请手动调用requireApiPermiss()方法获取！");
    }

    public void setPermiss(String[] permiss, PermissionUtils.OnPermissionListener listener) {
        // Does nothing, and never calls the listener, when the web view's context is not an
        // Activity; otherwise the check runs on that activity's UI thread.
        if (this.mdWebview.getContext() instanceof Activity) {
            ((Activity) this.mdWebview.getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // PermissionUtils decides what still needs asking. onSuccess passes that
                    // subset to the auto-requesting, filtering overload, noNeedPermis reports a
                    // grant at once, and onFail leaves the listener uncalled.
                    PermissionUtils.setPermiss(MDModule.this.mContext, permiss, listener, new PermissionUtils.PermissCheckCallback() {

                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void onSuccess(String[] needRequestPermiss) {
                            MDModule.this.setPermiss(true, true, needRequestPermiss, listener);
                        }

                        @Override
                        public void noNeedPermis() {
                            listener.onPermissionGranted();
                        }
                    });
                }
            });
        }
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setMDWebview(MDWebview mdWebview) {
        this.mdWebview = mdWebview;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void excuteCallback(CallbackInfo callbackInfo) {
        this.mdWebview.excuteCallback(callbackInfo);
    }

    /**
     * Packs the id, result data and error into a new CallbackInfo and sends it through the web
     * view's excuteCallback.
     */
    public void excuteCallback(String callbackId, String data, String error) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = error;
        excuteCallback(callbackInfo);
    }

    public final void onDestroy() {
    }

    /**
     * Same as excuteCallback, but uses the web view's main-thread variant for delivery.
     */
    public void excuteCallbackOnMainThread(CallbackInfo callbackInfo) {
        this.mdWebview.excuteCallbackOnMainThread(callbackInfo);
    }

    /**
     * Broadcasts the event name and data string through the web view's current window.
     */
    public void sendEvent(String event, String data) {
        this.mdWebview.getMDWindow().dispatchEvnets(event, data);
    }

    public void insertViewToCurWindow(View child, FrameLayout.LayoutParams params) {
        this.mdWebview.getMDWindow().insertViewToCurWindow(child, params);
    }

    public void insertViewToCurWebview(View view, FrameLayout.LayoutParams params, String animType) {
        this.mdWebview.getMDWindow().insertViewToWebview(view, params, animType);
    }

    public void removeViewFromCurWindow(View view) {
        this.mdWebview.getMDWindow().removeViewFromCurWindow(view);
    }

    /**
     * Order matters: this module is registered with the window before the window starts the
     * activity with the unchanged request code.
     */
    protected void startActivityForResult(Intent intent, int requestCode) {
        this.mdWebview.getMDWindow().registerFragmetForResult(this);
        this.mdWebview.getMDWindow().startActivityForResult(intent, requestCode);
    }

    protected void registerAcitvityForResult(MDModule module) {
        this.mdWebview.getMDWindow().registerAcitvityForResult(module);
    }

    /**
     * Empty default for subclasses that handle activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void registerDispatchKeyEvent(MDModule module) {
        this.mdWebview.getMDWindow().registerDispatchKeyEvent(module);
    }

    /**
     * Returns whatever the window's dispatchKeyEvent returns; the module adds no handling of its
     * own.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.mdWebview.getMDWindow().dispatchKeyEvent(event);
    }

    public MDBrowser getMdBrowser() {
        return this.mdWebview.getMdBrowser();
    }

    /**
     * Returns null when no method handler is set, otherwise the handler's lookup result for the
     * given method name.
     */
    public ModuleExecuteInfo getModuleExecuteInfo(String mehtodName) {
        ModuleMethodHandler handler = this.moduleMethodHandler;
        if (handler != null) {
            return handler.getExecuteInfo(mehtodName);
        }
        return null;
    }

    public void showPermissionDialog(String title, String permission) {
    }

    /**
     * Holds the web view only through a WeakReference, so a pending permission request does not
     * keep a discarded web view from being collected. Both callbacks do nothing unless a subclass
     * overrides them.
     */
    public static class WebviewPermissionListener implements PermissionUtils.OnPermissionListener {
        String tag;
        WeakReference<MDWebview> webviewRef;

        public WebviewPermissionListener(MDWebview webview, String tag) {
            this.webviewRef = new WeakReference<>(webview);
            this.tag = tag;
        }

        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(String[] perms) {
        }
    }
}
