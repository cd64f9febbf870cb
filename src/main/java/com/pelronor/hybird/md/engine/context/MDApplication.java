/*
 * Application entry point that installs an uncaught-exception handler, reads the APP_TYPE build
 * value and initializes the SDK. It then runs a chain of environment checks before registering
 * activity lifecycle tracking. Each check is switched on by its own boolean build-config field
 * read through getChecked. When a check fires, the app either sets ExitState flags and exits via
 * System.exit(0), or only logs and shows a toast, depending on isShowDebug and the isExit field.
 * The static instance and stack let other code reach the application and its ActivityStack.
 * Foreground and background changes of an MDActivity are sent to its fragment manager as events.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.pelronor.ActivityLifecycleHandler;
import com.pelronor.ActivityStack;
import com.pelronor.ExitState;
import com.pelronor.SdkInitializer;
import com.pelronor.SecurityChecks;
import com.pelronor.SslConfig;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDUncatchExHandler;
import com.pelronor.hybird.md.engine.window.MDActivity;

public class MDApplication extends MultiDexApplication {
    /**
     * Set in onCreate; before that, getInstance returns null and getContext throws
     * NullPointerException.
     */
    private static MDApplication instacne;
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };
    /**
     * Created and registered in init, so it stays null until onCreate has passed every environment
     * check.
     */
    public static ActivityStack stack;
    ActivityLifecycleHandler activityLifecycleHandler;
    /**
     * Set to 1 when the APP_TYPE build value is absent; isShowDebug treats only 1 as debug mode.
     */
    private Integer mAppType;

    @Override
    public void onCreate() {
        super.onCreate();
        // The exception handler is installed first, so failures in the rest of startup reach it.
        MDUncatchExHandler.getAppExceptionHandler().init(getApplicationContext());
        instacne = this;
        // A missing APP_TYPE defaults to 1; a present value must be an Integer, or the cast throws
        // ClassCastException.
        this.mAppType = MDBuildConfigUtil.getBuildConfigValue(this, "APP_TYPE") == null ? 1 : (Integer) MDBuildConfigUtil.getBuildConfigValue(this, "APP_TYPE");
        SdkInitializer.getInstance().init(this);
        AppInfoUtil.clearTargetVersion(this);
        // The checks run in this fixed order, and any of them can end the process. Later checks
        // run only if every earlier check passed or only warned.
        checkRootAPP();
        checkIsBeingTracedByJava();
        checkIsDebug();
        checkIsWifiProxy();
        checkIsADBEnable();
        checkIsDeveloperModel();
        checkIsXposedExist();
        checkIsIgnoreSSL();
        // init comes last, so the activity stack and lifecycle handler exist only after all checks
        // have passed or only warned.
        init();
    }

    /**
     * Always sets the SSL flag explicitly: true when the isIgnoreSSL build field is true, and
     * false when it is false or missing.
     */
    private void checkIsIgnoreSSL() {
        if (getChecked("isIgnoreSSL")) {
            SslConfig.getInstance().setIgnoreSSL(this, true);
        } else {
            SslConfig.getInstance().setIgnoreSSL(this, false);
        }
    }

    /**
     * Reads a boolean build-config field by name; a missing field counts as false, and a
     * non-Boolean value throws ClassCastException.
     */
    private boolean getChecked(String name) {
        if (MDBuildConfigUtil.getBuildConfigValue(this, name) == null) {
            return false;
        }
        return ((Boolean) MDBuildConfigUtil.getBuildConfigValue(this, name)).booleanValue();
    }

    /**
     * Exit decision shared by all the checks. With APP_TYPE 1, the default, isShowDebug is true
     * and the check only warns. With APP_TYPE 2 and isExit missing or false, both tests pass, so
     * the app marks ExitState and exits with status 0. Setting isExit true also turns an exit into
     * a warning.
     */
    private void checkRootAPP() {
        if (getChecked("checkRootAPP") && SecurityChecks.isRooted()) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkRootAPP------");
                sb.append("app处于root环境，正在退出！");
                MDModlueUtil.log(sb.toString());
                Toast.makeText(this, "app处于root环境，正在退出！", Toast.LENGTH_SHORT).show();
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkRootAPP------");
            sb.append("app处于root环境，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于root环境，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkIsADBEnable() {
        if (!getChecked("isAdbEnable")) {
            return;
        }
        // Reads adb_enabled from Settings.Secure, defaulting to 0 when unset, and treats any
        // positive value as enabled. Unlike most other checks, its exit path shows no toast.
        if (Settings.Secure.getInt(getContentResolver(), "adb_enabled", 0) > 0) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkIsADBEnable------");
                sb.append("app处于adb调试下，正在退出！");
                MDModlueUtil.log(sb.toString());
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkIsADBEnable------");
            sb.append("app处于adb调试下，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于adb调试下，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkIsDeveloperModel() {
        // Same pattern using development_settings_enabled; this check also exits without a toast
        // and toasts only when it warns.
        if (getChecked("isDeveloperModel") && Settings.Secure.getInt(getContentResolver(), "development_settings_enabled", 0) > 0) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkIsDeveloperModel------");
                sb.append("app处于开发者模式下，正在退出！");
                MDModlueUtil.log(sb.toString());
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkIsDeveloperModel------");
            sb.append("app处于开发者模式下，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于开发者模式下，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public, unlike the other checks. Its exit toast uses the application context of the static
     * instance, so instacne must already be set when it is called.
     */
    public void checkIsRunningInEmulator() {
        if (getChecked("checkIsRunningInEmulator") && SecurityChecks.isEmulator(this)) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkIsRunningInEmulator------");
                sb.append("app处于模拟器环境，正在退出！");
                MDModlueUtil.log(sb.toString());
                Toast.makeText(instacne.getApplicationContext(), "app处于模拟器环境，正在退出！", Toast.LENGTH_SHORT).show();
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkIsRunningInEmulator------");
            sb.append("app处于模拟器环境，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于模拟器环境，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkIsBeingTracedByJava() {
        // Enabled by the checkIsBeingTracedByJava field; the detection itself comes from
        // SecurityChecks.isBeingTracedByJava.
        if (getChecked("checkIsBeingTracedByJava") && SecurityChecks.isBeingTracedByJava()) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkIsBeingTracedByJava------");
                sb.append("app处于动态调试，正在退出！");
                MDModlueUtil.log(sb.toString());
                Toast.makeText(this, "app处于动态调试，正在退出！", Toast.LENGTH_SHORT).show();
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkIsBeingTracedByJava------");
            sb.append("app处于动态调试，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于动态调试，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkIsDebug() {
        // Enabled by the checkIsDebug field; passes this application to
        // SecurityChecks.isDebuggable.
        if (getChecked("checkIsDebug") && SecurityChecks.isDebuggable(this)) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkIsDebug------");
                sb.append("app处于dubug状态，正在退出！");
                MDModlueUtil.log(sb.toString());
                Toast.makeText(this, "app处于dubug状态，正在退出！", Toast.LENGTH_SHORT).show();
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkIsDebug------");
            sb.append("app处于dubug状态，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于dubug状态，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkIsWifiProxy() {
        // Enabled by the checkIsWifiProxy field; passes this application to
        // SecurityChecks.isWifiProxy.
        if (getChecked("checkIsWifiProxy") && SecurityChecks.isWifiProxy(this)) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkIsWifiProxy------");
                sb.append("app处于wifi代理模式，正在退出！");
                MDModlueUtil.log(sb.toString());
                Toast.makeText(this, "app处于wifi代理模式，正在退出！", Toast.LENGTH_SHORT).show();
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkIsWifiProxy------");
            sb.append("app处于wifi代理模式，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于wifi代理模式，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkIsXposedExist() {
        // Enabled by the checkIsXposedExist field; both its exit path and its warning path show a
        // toast.
        if (getChecked("checkIsXposedExist") && SecurityChecks.isXposedExist()) {
            if (!isShowDebug() && !getChecked("isExit")) {
                ExitState.isExiting = true;
                ExitState.isSecurityExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append("-------checkIsWifiProxy------");
                sb.append("app处于xposed框架，正在退出！");
                MDModlueUtil.log(sb.toString());
                Toast.makeText(this, "app处于xposed框架，正在退出！", Toast.LENGTH_SHORT).show();
                System.exit(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("-------checkIsXposedExist------");
            sb.append("app处于xposed框架，请注意！");
            MDModlueUtil.log(sb.toString());
            Toast.makeText(this, "app处于xposed框架，请注意！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only for APP_TYPE 1. mAppType is set before any check runs, so null, which gives false,
     * appears only if this is called before onCreate.
     */
    public boolean isShowDebug() {
        Integer appType = this.mAppType;
        if (appType == null || appType.intValue() != 1) {
            return false;
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    private void init() {
        // The stack is registered as lifecycle callbacks, so it sees activities created from this
        // point on. MDConfigLoad.checkVersion runs before the foreground tracker is registered.
        stack = new ActivityStack();
        registerActivityLifecycleCallbacks(stack);
        MDConfigLoad.checkVersion();
        this.activityLifecycleHandler = new ActivityLifecycleHandler();
        registerActivityLifecycleCallbacks(this.activityLifecycleHandler);
        // Only MDActivity instances receive the foreground and background events, each with empty
        // data; other activities and null are ignored.
        this.activityLifecycleHandler.setListener(new ActivityLifecycleHandler.ForegroundListener() {

            @Override
            public void onForeground(Activity activity) {
                if (activity != null && (activity instanceof MDActivity)) {
                    ((MDActivity) activity).getMdFragmentManager().dispatchEvent("foreground", "");
                }
            }

            @Override
            public void onBackground(Activity activity) {
                if (activity != null && (activity instanceof MDActivity)) {
                    ((MDActivity) activity).getMdFragmentManager().dispatchEvent("background", "");
                }
            }
        });
    }

    public static synchronized String getAppName(Context context) {
        try {
            // Resolves the label through labelRes and returns null on any exception, for example
            // when the label is a literal string, labelRes is 0 and getString throws.
            return context.getResources().getString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static MDApplication getInstance() {
        return instacne;
    }

    public static ActivityStack getStack() {
        return stack;
    }

    public static Context getContext() {
        return instacne.getApplicationContext();
    }

    /**
     * Does nothing when called before init has created the lifecycle handler; otherwise hands the
     * given listener to that handler.
     */
    public void setActivityLifecycleListener(ActivityLifecycleListener activityLifecycleListener) {
        ActivityLifecycleHandler lifecycleHandler = this.activityLifecycleHandler;
        if (lifecycleHandler != null) {
            lifecycleHandler.setListener(activityLifecycleListener);
        }
    }
}
