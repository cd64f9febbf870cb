/*
 * Sets up the app's single host screen and opens the first web window. onCreate drops any saved
 * fragment state and records a push payload if the launch action is "jpush". It then builds a
 * transparent full-window frame around the fragment container and loads the config on the main
 * thread. loadIndex checks for updates, applies the app settings and starts the "root" window.
 * Once the splash finishes, a stored push payload is passed to the root webview, and a
 * connectivity receiver keeps window.md.connectionType current in the page.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelronor.AppUpdater;
import com.pelronor.LoaderUpdater;
import com.pelronor.UpdateCallback;
import com.pelronor.ScriptRunner;
import com.pelronor.JsonStringEscaper;
import com.pelronor.ViewFactory;
import com.pelronor.ShakeDetector;
import com.pelronor.LoaderUtil;
import com.pelronor.OrientationActivity;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDStatusBarUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.ExitState;

import java.util.HashMap;
import java.util.Map;

/**
 * 主Activity，负责加载配置并打开根窗口，
 * 并实现{@link OrientationActivity}接口方法
 */
public class MDMainActivity extends BaseLoadedFinish implements OrientationActivity {

    public static final int permissionRequestWaht = 1;

    private FrameLayout viewContainer;

    /**
     * 网络连接变化广播
     */
    private ConnectionReceiver networkChangeReceiver;


    /**
     * Key under which the support FragmentActivity saves fragment state; removing it from a bundle
     * means fragments are not rebuilt from that saved state.
     */
    private static final String BUNDLE_FRAGMENTS_KEY =
            "android:support:fragments";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removed after super has written the state, so the bundle handed back to the system no
        // longer holds any fragment state.
        if (outState != null && clearFragmentsTag()) {
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }

    /**
     * Hook that subclasses can override to return false and keep saved fragment state; by default
     * it is always stripped, both on save and on create.
     */
    protected boolean clearFragmentsTag() {
        return true;
    }

    /**
     * Push payload from a "jpush" launch; stays null otherwise and is read once the splash
     * finishes.
     */
    private String jpushData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must happen before super.onCreate, because super restores fragments from this bundle.
        if (savedInstanceState != null && clearFragmentsTag()) {
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView further down, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // 处理推送启动时携带的jpushData
        try {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                // Only an exact "jpush" action counts; with no extras the report is still sent,
                // with a null payload.
                if (!TextUtils.isEmpty(action) && action.equals("jpush")) {
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null) {
                        jpushData = bundle.getString("jpushData");
                    }
                    ExitState.report("", 1, jpushData, 0);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the intent is only logged, so the rest of onCreate still
            // runs.
            MDModlueUtil.log("MDMainActivity接收intent字段异常!!!!");
        }

        // Outer transparent frame that fills the window; the container and the optional debug
        // badge both go inside it.
        FrameLayout view = ViewFactory.createFrameLayout(getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.TRANSPARENT);
        // Container the window fragments are placed in; its id is the same constant that
        // setContainerViewId returns.
        viewContainer = ViewFactory.createFrameLayout(getApplicationContext());
        // This id must equal the value returned by setContainerViewId().
        viewContainer.setId(MDConstants.CONTAINERVIEWID);

        view.addView(viewContainer);

        // In debug builds a 50dp badge is pinned top-right; it is added after the container, so it
        // draws above the windows.
        if (MDApplication.getInstance().isShowDebug()) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(MDResourcesUtil.getResDrawableID("icon_test"));
            imageView.setAdjustViewBounds(true);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 50), DensityUtil.dip2px(this, 50));
            fl.gravity = (Gravity.TOP | Gravity.RIGHT);
            view.addView(imageView, fl);
        }

        // Keyboard starts hidden, and when it opens the content pans rather than resizing.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(view);

        // App首次加载首页
        ConfigInfo configInfo = handleLoadConfigInfo();
        // A null config is possible here in loader mode; loadIndex then reports an error and no
        // root window is opened.
        loadIndex(configInfo);

        initNetworkListener();
    }

    @Override
    public int setContainerViewId() {
        return MDConstants.CONTAINERVIEWID;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tapped local notification is handed to the windows as a "notifyclicked" event with the
        // intent's "extra" string.
        if ("com.pelronor.sendLocalNotification".equals(intent.getAction())) {
            String data = intent.getStringExtra("extra");
            getMdFragmentManager().dispatchEvent("notifyclicked", data);
        }
    }

    void initDispalyListener() {
        // Makes this activity visible once a SplashActivity has been destroyed; stop events are
        // ignored.
        MDApplication.getInstance().setActivityLifecycleListener(new ActivityLifecycleListener() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof SplashActivity) {
                    MDMainActivity.this.setVisible(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

        });
    }

    /**
     * With a null config the root window gets only its name; otherwise url keeps the raw
     * defaultSrc and realUrl holds the native path resolved from it.
     */
    private void openRootWindow(ConfigInfo configInfo) {
        //加载启动窗口
        WindowParam windowParam = new WindowParam();
        windowParam.name = "root";
        if (configInfo != null) {
            windowParam.url = configInfo.defaultSrc;
            windowParam.realUrl = MDWebPathUtil.getUrlNativePath(configInfo.defaultSrc, null);
            if (configInfo.appSetting != null) {
                windowParam.allowEdit = configInfo.appSetting.allowEdit;
            }
        }
        startWindow(windowParam);
    }

    @Override
    public void submit(int orientation) {
        setRequestedOrientation(orientation);
    }

    public ConfigInfo handleLoadConfigInfo() {
        // In loader mode, null is returned until the loader reports the config ready.
        if (MDConstants.ISAPPLOADER && !LoaderUtil.isConfigReady()) {
            return null;
        }

        return MDConfigLoad.loadConfigInfo(getApplicationContext());
    }

    @Override
    protected void handleSplashFinish() {
        // Super runs first; the push payload then goes to the root window's webview as the single
        // argument of "nofifycationClicked", and is skipped if there is no root window.
        super.handleSplashFinish();
        if (!TextUtils.isEmpty(jpushData)) {
            MDWindow window = getMdFragmentManager().findWindowFragment("root");
            if (window != null) {
                JsonStringEscaper.callJs(window.getMainWebview(), "nofifycationClicked", new String[]{jpushData});
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps a config name to an ActivityInfo constant and stores it under both "appOrientation" and
     * "root"; for example "landscapeLeft" becomes SCREEN_ORIENTATION_LANDSCAPE. Unknown names
     * change nothing.
     */
    public void setSreenOrientation(String orientation) {
        if ("unknown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("portraitUpsideDown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if ("landscapeLeft".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("landscapeRight".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    public void loadIndex(ConfigInfo configInfo) {
        // Runs before the null checks, so the update check happens even when the config failed to
        // load; checkVersion handles a null config itself.
        checkVersion(configInfo);

        // Each early return skips all settings, the shake listener and the root window.
        if (configInfo == null) {
            ExitState.report("", 0, "同步html文件出错", 0);
            return;
        }

        if (TextUtils.isEmpty(configInfo.defaultSrc)) {
            ExitState.report("", 0, "读取config.json配置文件出错", 0);
            return;
        }

        if (configInfo.appSetting != null) {
            // The JS exception dialog is on only when both the config's debugMode and the
            // application's debug flag are set; with no appSetting the previous value is left as
            // is.
            if (configInfo.appSetting.debugMode && MDApplication.getInstance().isShowDebug())
                ExitState.jsExceptionDailogEnable = true;
            else
                ExitState.jsExceptionDailogEnable = false;
        }

        if (configInfo.appSetting != null) {
            String appOrientation = configInfo.appSetting.appOrientation;
            if (!TextUtils.isEmpty(appOrientation))
                setSreenOrientation(appOrientation);
        }

        // Stored in a global constant, so windows created later pick up this frame background.
        if (configInfo.appSetting != null && !MDTextUtil.isEmpty(configInfo.appSetting.frameBackground))
            MDConstants.FRAME_BACKGROUNDCOLOR = configInfo.appSetting.frameBackground;

        if (configInfo.appSetting != null && configInfo.appSetting.statusBarAppearance)
            MDStatusBarUtil.setStatusBarTransparent(this);
        if (configInfo.appSetting != null && configInfo.appSetting.navigationBarTransparent)
            MDStatusBarUtil.setNavigationBarTransparent(this);
        if (configInfo.appSetting != null && configInfo.appSetting.navigationBarHide) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Hides the navigation bar; with sticky immersive mode it comes back briefly on a
            // swipe and then hides again.
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.setAttributes(params);
        }

        if (configInfo.appSetting != null && configInfo.appSetting.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //检查晃动设置
        shake();

        // Opened last, so orientation and window flags are already set when the root window
        // starts.
        openRootWindow(configInfo);
    }

    public void shake() {
        // A new detector is created on every call; each shake sends a "shake" event tagged "root".
        ShakeDetector shakeDetector = new ShakeDetector(this);
        shakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake() {
                getMdFragmentManager().dispatchEvent("shake", "root");
            }
        });
    }

    private void checkVersion(ConfigInfo configInfo) {
        // Debug builds never check for updates.
        if (MDApplication.getInstance().isShowDebug()) return;
        // Loader mode checks the loader's own version URL; release mode checks the app only when
        // appuid and useruid are both present.
        if (MDConstants.ISAPPLOADER) {
            LoaderUpdater updater = new LoaderUpdater(this);
            updater.setUpdateUrl(updater.getLoaderVersionUrl());
            updater.checkUpdate();

        } else if (MDConstants.PATH_REALSE) {
            if (configInfo != null) {
                if (configInfo.appInfo != null
                        && !TextUtils.isEmpty(configInfo.appInfo.appuid)
                        && !TextUtils.isEmpty(configInfo.appInfo.useruid)) {
                    AppUpdater updateTool = new AppUpdater(this);
                    // The status URL is built from appuid and the configured version, and the
                    // result comes back through iUpdateAppCallback.
                    updateTool.setAppKey(updateTool.buildStatusUrl(configInfo.appInfo.appuid, configInfo.appInfo.version));
                    updateTool.checkForUpdate(iUpdateAppCallback);
                }
            }
        }
    }

    /**
     * Any nonzero result code leads to the splash check; code 0 and cancel do nothing here.
     */
    private UpdateCallback iUpdateAppCallback = new UpdateCallback() {

        @Override
        public Activity getActivity() {
            return MDMainActivity.this;
        }

        @Override
        public void onCheckResult(int code, String msg) {
            if (code != 0) {
                checkSplash();
            }
        }

        @Override
        public void onCancel() {
        }
    };

    public void checkSplash() {
        // Loads the config again from the application context instead of reusing the one passed to
        // loadIndex.
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(MDApplication.getContext());
        if (configInfo != null && configInfo.appSetting != null) {
            String splashServer = configInfo.appSetting.splashServer;
            boolean splashMDControl = configInfo.appSetting.splashMDControl;

            // Direction 2 is used for portrait or unspecified and 1 for landscape. With no
            // orientation configured, width and height are sent as 0.
            int ratationDirection = 2;

            String appOrientation = configInfo.appSetting.appOrientation;

            boolean noOrientation = TextUtils.isEmpty(appOrientation);

            int splashWidth = noOrientation ? 0 : DensityUtil.getScreenWidth(MDApplication.getContext());
            int splashHeight = noOrientation ? 0 : DensityUtil.getScreenHeight(MDApplication.getContext());

            if (!noOrientation) {
                // For landscape the screen sides are swapped, e.g. 1080 wide by 1920 high becomes
                // width 1920, height 1080, direction 1.
                if ("landscapeLeft".equals(appOrientation) || "landscapeRight".equals(appOrientation)) {
                    ratationDirection = 1;
                    int temp = splashHeight;
                    splashHeight = splashWidth;
                    splashWidth = temp;
                }
            }

            Map<String, String> maps = new HashMap<>();
            // The splash request is sent only when splashMDControl is set, with all values passed
            // as strings.
            if (splashMDControl) {
                maps.put("width", splashWidth + "");
                maps.put("height", splashHeight + "");
                maps.put("direction", ratationDirection + "");
                maps.put("app_id", configInfo.appInfo.appuid);
                LoaderUpdater updater = new LoaderUpdater(MDApplication.getContext());
                updater.loadSplash(splashServer, maps, MDApplication.getContext());
            }
        }

    }

    /**
     * Loads the config on a background thread; onPostExecute then runs loadIndex on the main
     * thread. The private constructor means only this activity creates it.
     */
    class ConfigLoadTask extends AsyncTask<Void, Void, ConfigInfo> {
        private ConfigLoadTask() {
        }

        @Override
        protected ConfigInfo doInBackground(Void... params) {
            return loadConfigInfo(params);
        }

        @Override
        protected void onPostExecute(ConfigInfo configInfo) {
            applyConfigInfo(configInfo);
        }

        protected ConfigInfo loadConfigInfo(Void... params) {
            return handleLoadConfigInfo();
        }

        protected void applyConfigInfo(ConfigInfo configInfo) {
            loadIndex(configInfo);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the framework handler, the result goes to PermissionUtils with this activity, so
        // pending permission callbacks can be resolved there.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if initNetworkListener actually registered the receiver.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    public void initNetworkListener() {
        // The null check keeps the receiver from being registered twice.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new ConnectionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
        }
    }


    class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On each connectivity broadcast, the current connection type is written into the page
            // as a single-quoted JS string.
            ScriptRunner.run("window.md.connectionType='" + MDNativeUtils.getConnectionType(context) + "';");
        }
    }
}
