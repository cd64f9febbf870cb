/*
 * Exercises the page-facing window, frame, event, navigation and orientation calls of
 * MDMainActivity by sending them through TestApp.call into a window's webview, as the page would.
 * start() runs the app to its root window before each test. Results are read from the fragment
 * manager's windows, the window's FrameLayout children, static MDConstants fields, or the last
 * script evaluated in a page, which is how callbacks come back as md.callback(id, result, null)
 * strings. Key and layout events are dispatched on the activity directly to reach the back-key and
 * keyboard paths.
 */
package com.pelronor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    /**
     * Set anew by start() before each test; root is the webview of the window named "root".
     */
    private MDMainActivity activity;
    private MDWebview root;

    @Before
    public void start() {
        activity = TestApp.startRoot().get();
        root = TestApp.rootWebview(activity);
    }

    private MDWindow window(String name) {
        // Returns null once no window of that name exists, which the close assertions rely on.
        return activity.getMdFragmentManager().findWindowFragment(name);
    }

    @Test
    public void openAndCloseWindowsReturnResultToOpener() {
        // Opening "root" again and opening a window with an empty name are both tried; neither may
        // create a new window.
        TestApp.call(root, "", "openWin", "{\"name\":\"root\",\"url\":\"a.html\"}", "x");
        TestApp.call(root, "", "openWin", "{\"name\":\"\",\"url\":\"a.html\"}", "x");
        assertNull(window(""));

        // pageParam is kept with the window and handed to the page only after its load finishes.
        TestApp.call(root, "", "openWin", "{\"name\":\"w1\",\"url\":\"a.html\",\"pageParam\":{\"k\":1}}", "open1");
        MDWebview w1 = window("w1").getMainWebview();
        assertTrue(shadowOf(w1).getLastLoadedUrl().endsWith("/widget/a.html"));
        // Opening a window hides the one that opened it.
        assertTrue(window("root").isHidden());
        // Robolectric's WebView loads nothing, so onPageFinished is called directly; the pageParam
        // object is injected as a script at that point.
        shadowOf(w1).getWebViewClient().onPageFinished(w1, "a.html");
        assertEquals("window.md=window.md||{};md.pageParam={\"k\":1};", TestApp.lastScript(w1));

        TestApp.call(w1, "", "openWin", "{\"name\":\"w2\",\"url\":\"b.html\"}", "open2");
        MDWebview w2 = window("w2").getMainWebview();
        // effectName and effectResult close w2 and hand "done" to the callback its opener gave,
        // "open2".
        TestApp.call(w2, "", "closeWin", "{\"effectName\":\"w2\",\"effectResult\":\"done\"}", null);
        assertNull(window("w2"));
        assertTrue(TestApp.lastScript(w1), TestApp.lastScript(w1).startsWith("md.callback(\"open2\""));
        assertTrue(TestApp.lastScript(w1).contains("done"));

        TestApp.call(w1, "", "openWin", "{\"name\":\"w3\",\"url\":\"c.html\"}", "open3");
        // closeToWin closes every window above root, here w3 and w1, and shows root again.
        TestApp.call(window("w3").getMainWebview(), "", "closeToWin", "{\"name\":\"root\"}", null);
        assertNull(window("w1"));
        assertNull(window("w3"));
        assertFalse(window("root").isHidden());
    }

    @Test
    public void winAttrAndFrames() {
        // bounces false turns off over-scrolling on the calling page.
        TestApp.call(root, "", "setWinAttr", "{\"bounces\":false}", null);
        assertEquals(View.OVER_SCROLL_NEVER, root.getOverScrollMode());

        MDWindow win = window("root");
        TestApp.call(root, "", "openFrame", "{\"name\":\"f1\",\"url\":\"f1.html\",\"rect\":{\"x\":0,\"y\":10,\"w\":100,\"h\":50},\"pageParam\":{\"k\":2}}", null);
        TestApp.call(root, "", "openFrame", "{\"name\":\"f2\",\"url\":\"f2.html\"}", null);
        android.widget.FrameLayout content = (android.widget.FrameLayout) win.getView();
        // One child was in the window before any frame; f1 and f2 are added above it, giving 3.
        assertEquals(3, content.getChildCount());
        View f1 = content.getChildAt(1);
        // Each frame is an MDBrowser holding its MDWebview.
        MDWebview f1Page = ((com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser) f1).getWebview();
        assertTrue(shadowOf(f1Page).getLastLoadedUrl().endsWith("f1.html"));
        shadowOf(f1Page).getWebViewClient().onPageFinished(f1Page, "f1.html");
        assertEquals("window.md=window.md||{};md.pageParam={\"k\":2};", TestApp.lastScript(f1Page));

        // The frame is named by "from"; bringing it to the front moves f1 from index 1 to the top,
        // index 2.
        TestApp.call(root, "", "bringFrameToFront", "{\"from\":\"f1\"}", null);
        assertEquals(f1, content.getChildAt(2));
        TestApp.call(root, "", "sendFrameToBack", "{\"from\":\"f1\"}", null);
        // Sending to the back puts it at index 1, above the child that was there first, not at
        // index 0.
        assertEquals(f1, content.getChildAt(1));

        TestApp.call(root, "", "setFrameAttr", "{\"name\":\"f1\",\"hidden\":true}", null);
        // hidden true sets the frame's view to GONE, not INVISIBLE.
        assertEquals(View.GONE, f1.getVisibility());
        TestApp.call(root, "", "closeFrame", "{\"name\":\"f1\"}", null);
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void frameAnimationCallsBackWhenDone() {
        TestApp.call(root, "", "openFrame", "{\"name\":\"f1\",\"url\":\"f1.html\"}", null);
        TestApp.call(root, "", "doFrameAnimation", "{\"name\":\"f1\",\"duration\":200,\"alpha\":0.5}", "anim");
        // Advancing the fake clock by a second runs past the 200 ms duration, so the animation's
        // end callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The result is passed as a JSON string, hence the escaped quotes inside the second
        // argument.
        assertEquals("md.callback(\"anim\",\"{\\\"status\\\":true}\",null);", TestApp.lastScript(root));
    }

    @Test
    public void frameGroupShowsOneFrameAndReportsIndex() {
        TestApp.call(root, "", "openFrameGroup", "{\"name\":\"g\",\"index\":0,\"frames\":[{\"name\":\"g0\",\"url\":\"g0.html\"},{\"name\":\"g1\",\"url\":\"g1.html\"}]}", "grp");
        android.widget.FrameLayout content = (android.widget.FrameLayout) window("root").getView();
        // The group sits at index 1 of the window's content, with one child per frame in the order
        // given.
        android.widget.FrameLayout group = (android.widget.FrameLayout) content.getChildAt(1);
        assertEquals(View.VISIBLE, group.getChildAt(0).getVisibility());
        // Only the frame at the requested index is visible; the others are GONE.
        assertEquals(View.GONE, group.getChildAt(1).getVisibility());
        TestApp.call(root, "", "setFrameGroupIndex", "{\"name\":\"g\",\"index\":1}", null);
        assertEquals(View.VISIBLE, group.getChildAt(1).getVisibility());
        // Changing the index reports the new index to the callback given to openFrameGroup, "grp".
        assertEquals("md.callback(\"grp\",\"{\\\"index\\\":1}\",null);", TestApp.lastScript(root));
        TestApp.call(root, "", "setFrameGroupAttr", "{\"name\":\"g\",\"hidden\":true}", null);
        assertEquals(View.GONE, group.getVisibility());
        TestApp.call(root, "", "closeFrameGroup", "{\"name\":\"g\"}", null);
        // Closing the group leaves only the child that was there before it.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void execScriptRunsInNamedWindowOrFrame() {
        TestApp.call(root, "", "openFrame", "{\"name\":\"f1\",\"url\":\"f1.html\"}", null);
        TestApp.call(root, "", "openWin", "{\"name\":\"w1\",\"url\":\"a.html\"}", null);
        MDWebview w1 = window("w1").getMainWebview();
        // From w1 the script is aimed at root's frame f1 by window name plus frameName.
        TestApp.call(w1, "", "execScript", "{\"name\":\"root\",\"frameName\":\"f1\",\"script\":\"go(1)\"}", null);
        android.widget.FrameLayout content = (android.widget.FrameLayout) window("root").getView();
        MDWebview f1 = ((com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser) content.getChildAt(1)).getWebview();
        assertEquals("go(1)", TestApp.lastScript(f1));
        // Without frameName the script runs in the named window's main webview.
        TestApp.call(root, "", "execScript", "{\"name\":\"w1\",\"script\":\"go(2)\"}", null);
        assertEquals("go(2)", TestApp.lastScript(w1));
    }

    @Test
    public void eventsListenersThresholdsAndKeyback() {
        TestApp.call(root, "", "addEventListener", "{\"name\":\"ping\"}", "p");
        // extra is itself a JSON string; its threshold of 20 is stored in the static THRESHOLDTOP.
        TestApp.call(root, "", "addEventListener", "{\"name\":\"scrolltotop\",\"extra\":\"{\\\"threshold\\\":20}\"}", "top");
        assertEquals(20, MDConstants.THRESHOLDTOP);
        root.scrollTo(0, 100);
        // Scrolling down to 100 and back to 10, inside the threshold of 20, fires the scrolltotop
        // callback with no result.
        root.scrollTo(0, 10);
        assertEquals("md.callback(\"top\",null,null);", TestApp.lastScript(root));
        assertEquals("[\"ping\",\"scrolltotop\"]", TestApp.call(root, "", "getEventList", "{}", null));
        // Listing by the name "root" gives the same list as listing for the calling page.
        assertEquals("[\"ping\",\"scrolltotop\"]", TestApp.call(root, "", "getEventList", "{\"name\":\"root\"}", null));

        TestApp.call(root, "", "openWin", "{\"name\":\"w1\",\"url\":\"a.html\"}", null);
        MDWebview w1 = window("w1").getMainWebview();
        // An event sent from another window reaches root's listener, with extra passed as the
        // result.
        TestApp.call(w1, "", "sendEvent", "{\"name\":\"ping\",\"extra\":\"hi\"}", null);
        assertEquals("md.callback(\"p\",\"hi\",null);", TestApp.lastScript(root));
        TestApp.call(w1, "", "sendEvent", "{\"name\":\"keyback\"}", null);
        // root has no keyback listener, so its last script is still the ping callback.
        assertEquals("md.callback(\"p\",\"hi\",null);", TestApp.lastScript(root));

        TestApp.call(root, "", "removeEventListener", "{\"name\":\"ping\"}", null);
        // Removing one listener leaves the other in the list.
        assertEquals("[\"scrolltotop\"]", TestApp.call(root, "", "getEventList", "{}", null));

        // back key: a listening page gets it; otherwise the window closes
        TestApp.call(w1, "", "addEventListener", "{\"name\":\"keyback\"}", "kb");
        // The back key goes to the top window's page when it listens for keyback.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("md.callback(\"kb\",null,null);", TestApp.lastScript(w1));
        TestApp.call(w1, "", "removeEventListener", "{\"name\":\"keyback\"}", null);
        // With no keyback listener the back key closes w1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(window("w1"));
        // With only root left, the back key finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardShowAndHideReachListeners() {
        TestApp.call(root, "", "addEventListener", "{\"name\":\"keyboardshow\"}", "ks");
        TestApp.call(root, "", "addEventListener", "{\"name\":\"keyboardhide\"}", "kh");
        View content = activity.findViewById(android.R.id.content);
        android.graphics.Rect visible = new android.graphics.Rect();
        content.getWindowVisibleDisplayFrame(visible);
        // the window grows past the visible frame as when the soft keyboard covers it, then shrinks back
        content.getRootView().layout(0, 0, visible.width(), visible.height() * 2);
        // A direct layout() call does not dispatch the global-layout event, so it is dispatched by
        // hand to run the keyboard listener.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("md.callback(\"ks\",null,null);", TestApp.lastScript(root));
        content.getRootView().layout(0, 0, visible.width(), visible.height());
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("md.callback(\"kh\",null,null);", TestApp.lastScript(root));
    }

    @Test
    public void pageAndFrameNavigation() throws Exception {
        // Two entries are pushed into the shadow's history so both back and forward have somewhere
        // to go.
        shadowOf(root).pushEntryToHistory("file:///android_asset/widget/index.html");
        shadowOf(root).pushEntryToHistory("file:///android_asset/widget/config.json");
        TestApp.call(root, "", "canGoBack", null, "b");
        assertEquals("md.callback(\"b\",\"{\\\"status\\\":true}\",null);", TestApp.lastScript(root));
        TestApp.call(root, "", "goBack", null, null);
        // goBack moves to the first entry, after which forward becomes possible.
        assertEquals("file:///android_asset/widget/index.html", root.getUrl());
        TestApp.call(root, "", "canGoForward", null, "f");
        assertEquals("md.callback(\"f\",\"{\\\"status\\\":true}\",null);", TestApp.lastScript(root));
        TestApp.call(root, "", "goForward", null, null);
        assertTrue(root.getUrl().endsWith("config.json"));

        TestApp.call(root, "", "openFrame", "{\"name\":\"f1\",\"url\":\"f1.html\"}", null);
        TestApp.call(root, "", "canGoBack", "{\"name\":\"f1\"}", "fb");
        // A fresh frame has no history, so canGoBack on f1 reports false to root's callback.
        assertEquals("md.callback(\"fb\",\"{\\\"status\\\":false}\",null);", TestApp.lastScript(root));

        // the widget's md.call without a param acts on the frame that calls it
        android.widget.FrameLayout content = (android.widget.FrameLayout) window("root").getView();
        MDWebview f1 = ((com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser) content.getChildAt(1)).getWebview();
        // cb1 is the id the widget's own script gave the function passed to md.call, and the
        // answer goes to f1, the frame that called.
        TestApp.pageScript(f1, "md.call('', 'canGoBack', null, function () {});");
        assertEquals("md.callback(\"cb1\",\"{\\\"status\\\":false}\",null);", TestApp.lastScript(f1));
        // closeFrame without a param closes the calling frame, leaving only the window's first
        // child.
        TestApp.pageScript(f1, "md.call('', 'closeFrame');");
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void orientationFollowsPageAndNewWindows() {
        TestApp.call(root, "", "setScreenOrientation", "{\"orientation\":\"landscapeLeft\"}", null);
        // landscapeLeft maps to SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // a new window takes the app's orientation (the packaged config's portrait)
        TestApp.call(root, "", "openWin", "{\"name\":\"w1\",\"url\":\"a.html\"}", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Each window's orientation is kept in orientationMap under its name, which is how a
        // window gets its own back when shown again.
        assertEquals(Integer.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), MDConstants.orientationMap.get("w1"));
        // the window that shows again after a close gets its own orientation back
        TestApp.call(window("w1").getMainWebview(), "", "closeWin", null, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        TestApp.call(root, "", "setScreenOrientation", "{\"orientation\":\"portrait\"}", null);
        TestApp.call(root, "", "openWin", "{\"name\":\"second\",\"url\":\"a.html\"}", null);
        // A window's own call changes the orientation while that window is on top.
        TestApp.call(window("second").getMainWebview(), "", "setScreenOrientation", "{\"orientation\":\"landscapeLeft\"}", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        TestApp.call(window("second").getMainWebview(), "", "closeWin", null, null);
        // Closing it gives root back the portrait it set before second opened.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void focusAndKeyboard() {
        TestApp.call(root, "", "getFocus", null, "g");
        // 0 when the webview takes the focus; Robolectric's WebView provider never takes it (-1)
        assertTrue(TestApp.lastScript(root), TestApp.lastScript(root).matches("md\\.callback\\(\"g\",\"\\{\\\\\"code\\\\\":(0|-1)}\",null\\);"));

        android.widget.EditText edit = new android.widget.EditText(activity);
        // The EditText is added to the current window, and the idle lets the attach finish before
        // focus is requested.
        window("root").insertViewToCurWindow(edit, new android.widget.FrameLayout.LayoutParams(200, 60));
        TestApp.idle();
        assertTrue(edit.requestFocus());
        shadowOf(activity).setCurrentFocus(edit); // Robolectric's activity answers getCurrentFocus from this
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // closeKeyboard hides the soft input of the view that has the focus.
        TestApp.call(root, "", "closeKeyboard", null, null);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void jsStatusLaunchViewAndTracing() {
        // The call sets the static ISCONTINUERUNJS flag.
        TestApp.call(root, "", "setWebviewJSStatus", "{\"isContinusRunJS\":true}", null);
        assertTrue(MDConstants.ISCONTINUERUNJS);
        final boolean[] got = new boolean[1];
        // The receiver is registered on LocalBroadcastManager, and got[0] shows that
        // removeLaunchView's broadcast reached it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = true;
            }
        }, new IntentFilter(""));
        TestApp.call(root, "", "removeLaunchView", null, null);
        assertTrue(got[0]);
        TestApp.call(root, "", "startMethodTracing", null, null);
        TestApp.call(root, "", "stopMethodTracing", null, null);
        // The tracing calls are only checked to return without removing the root window.
        assertNotNull(window("root"));
    }
}
