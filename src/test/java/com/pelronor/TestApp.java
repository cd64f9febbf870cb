/*
 * Drives the app under Robolectric the way the launcher, the user and the page would. launch
 * builds SplashActivity from a launcher intent, and startRoot takes it through the consent dialog
 * and the permission request into MDMainActivity. call and pageScript then feed requests into a
 * webview's JavaScript interface, and lastScript reads what the native side evaluated back in that
 * page. Each helper ends by idling the main looper, so work the app posted in reply has already
 * run when the caller asserts.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the app as the launcher does and makes the page's calls as the page makes them.
 */
public class TestApp {

    /**
     * Runs every main-looper task due at the current fake clock time, including tasks posted while
     * it runs; delayed tasks stay queued until the clock is advanced, as idleFor does.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's start of SplashActivity, with AsyncTasks run in place. */
    public static ActivityController<SplashActivity> launch() {
        // Makes AsyncTask bodies run at once on the calling thread, so the splash's background
        // work has finished when setup() returns instead of waiting on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the looper is idled.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Clicks the view that shows this text in the latest dialog still showing. */
    public static void clickDialogText(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        View view = null;
        // Walks from the newest shown dialog back to the oldest and stops at the first one still
        // showing that holds the text; dismissed dialogs stay in the list, hence the isShowing
        // check.
        for (int i = shown.size() - 1; i >= 0 && view == null; i--) {
            if (shown.get(i).isShowing()) {
                view = findText(shown.get(i).getWindow().getDecorView(), text);
            }
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        // The click runs the dialog's listener, and the idle after it lets whatever that listener
        // posted run before the caller goes on.
        view.performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given string exactly, or null when no view matches.
     */
    public static View findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled or spanned text still matches
        // by its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the latest permission request of the activity: granted or not. */
    public static void answerPermissions(Activity activity, boolean granted) {
        // Only the last request is answered; when none was made the request is null and the next
        // line throws, which is why startRoot checks first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array holds only 0, PackageManager.PERMISSION_GRANTED, so the granted case
        // needs no fill; the denied branch fills -1, PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            // Granting in the shadow application as well makes later checkSelfPermission calls
            // agree with the result passed to the activity below.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** From the launcher to the root window: agrees to the privacy text, grants the permissions, follows to MDMainActivity. */
    public static ActivityController<MDMainActivity> startRoot() {
        ActivityController<SplashActivity> splash = launch();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // The consent dialog appears only when one is showing after launch, and its button is
            // clicked by its text.
            clickDialogText("同意");
        }
        if (shadowOf(splash.get()).getLastRequestedPermission() != null) {
            answerPermissions(splash.get(), true);
        }
        // getNextStartedActivity removes the intent the splash started, and MDMainActivity is
        // built from exactly that intent.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash is torn down first, so only MDMainActivity stays live while the tests run.
        splash.pause().stop().destroy();
        ActivityController<MDMainActivity> main = Robolectric.buildActivity(MDMainActivity.class, next).setup();
        idle();
        return main;
    }

    public static MDWebview rootWebview(MDMainActivity activity) {
        // The root window is registered under the name "root" in the activity's fragment manager.
        return activity.getMdFragmentManager().findWindowFragment("root").getMainWebview();
    }

    /** The page's call: md.call(module, method, param, callback) reaching MDNative.call. */
    public static String call(MDWebview webview, String module, String method, String param, String callbackId) {
        MDWebview.PageInterface page = (MDWebview.PageInterface) shadowOf(webview).getJavascriptInterface(MDWebview.JS_INTERFACE_NAME);
        // The param is embedded as a JSON string, not a nested object: param {"a":1} with id "x"
        // becomes {"param":"{\"a\":1}","callbackId":"x"}; a null param becomes JSON null and a
        // null callback id becomes an empty string.
        String params = "{\"param\":" + (param == null ? "null" : org.json.JSONObject.quote(param))
                + ",\"callbackId\":" + org.json.JSONObject.quote(callbackId == null ? "" : callbackId) + "}";
        // The interface method's own return value is handed back, which is how synchronous answers
        // such as getEventList's JSON array reach the test.
        String result = page.call(module, method, params);
        // The looper is idled only from the main thread, so a call made on another thread leaves
        // posted work queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            idle();
        }
        return result;
    }

    /** Runs the packaged widget's own script (its md.call reaching this webview's MDNative), then the given script. */
    public static void pageScript(MDWebview webview, String script) throws Exception {
        String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/widget/index.html")), "UTF-8");
        // Adding 8 skips the opening tag's eight characters; only the text before the first
        // closing tag is taken, so the widget code must sit in the page's first script element.
        String widget = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 makes Rhino interpret the script instead of generating Java classes for it.
            js.setOptimizationLevel(-1);
            org.mozilla.javascript.Scriptable scope = js.initStandardObjects();
            // window is the global scope itself, so widget code that writes window.md defines the
            // global md the test script calls.
            org.mozilla.javascript.ScriptableObject.putProperty(scope, "window", scope);
            // MDNative is the same interface object the webview holds, so md.call in the script
            // lands in that webview's PageInterface.
            org.mozilla.javascript.ScriptableObject.putProperty(scope, "MDNative",
                    org.mozilla.javascript.Context.javaToJS(shadowOf(webview).getJavascriptInterface(MDWebview.JS_INTERFACE_NAME), scope));
            js.evaluateString(scope, widget + script, "index.html", 1, null);
        } finally {
            // exit pairs with enter even when the script throws, releasing the Rhino context bound
            // to this thread.
            org.mozilla.javascript.Context.exit();
        }
        idle();
    }

    /** The last script the native side ran in the page. */
    public static String lastScript(MDWebview webview) {
        return shadowOf(webview).getLastEvaluatedJavascript();
    }
}
