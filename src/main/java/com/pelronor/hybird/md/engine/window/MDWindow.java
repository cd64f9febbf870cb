/*
 * A window fragment holding one main page plus frames and frame groups, all stacked in a root
 * FrameLayout with the main page at index 0. Its parameters travel as JSON in the fragment
 * arguments. Page calls routed here open and close windows, manage frames and groups, run scripts,
 * dispatch events, move through history and show dialogs. Every page follows the fragment's pause,
 * resume and hidden state, and modules register here for key events and activity results.
 */
package com.pelronor.hybird.md.engine.window;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pelronor.DialogUtil;
import com.pelronor.UIAlertDialog;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 窗口：一个主页面，其上可叠加 frame 与 frame 组
 */
public class MDWindow extends Fragment {
    /**
     * Decoded lazily from the arguments by getParam, then cached.
     */
    private WindowParam param;
    private FrameLayout rootView;
    private MDWebview mainWebview;
    /** frame 名 -> frame 页面，按层次从下到上 */
    private final Map<String, MDWebview> frames = new LinkedHashMap<String, MDWebview>();
    /** frame 组名 -> 组参数 */
    private final Map<String, FrameGroup> frameGroups = new LinkedHashMap<String, FrameGroup>();
    /**
     * Modules that receive every onActivityResult of this fragment, each listed once.
     */
    private final List<MDModule> resultModules = new ArrayList<MDModule>();
    /**
     * Modules asked about key events before the window itself, in registration order.
     */
    private final List<MDModule> keyEventModules = new ArrayList<MDModule>();

    public static MDWindow newInstance(WindowParam param) {
        MDWindow window = new MDWindow();
        Bundle bundle = new Bundle();
        // Stored as a JSON string so getParam can rebuild it from the arguments, which the
        // fragment keeps across recreation.
        bundle.putString(MDConstants.KEY_FRAGMENT_BUNDLE, MDGsonUtil.getInstance().toJson(param));
        window.setArguments(bundle);
        return window;
    }

    public WindowParam getParam() {
        if (param == null) {
            param = MDGsonUtil.getInstance().fromJson(getArguments().getString(MDConstants.KEY_FRAGMENT_BUNDLE), WindowParam.class);
        }
        return param;
    }

    public String getName() {
        return getParam().name;
    }

    public MDWebview getMainWebview() {
        return mainWebview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowParam windowParam = getParam();
        rootView = new FrameLayout(getActivity());
        // An empty or invalid colour falls back to white through parseColor.
        rootView.setBackgroundColor(parseColor(windowParam.bgColor, Color.WHITE));
        mainWebview = new MDWebview(getActivity(), this, windowParam.name);
        setBounces(mainWebview, windowParam.windowBounces);
        // The main page is the first root child; moveFrame relies on this when it sends a frame
        // back to index 1.
        rootView.addView(new MDBrowser(getActivity(), mainWebview), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainWebview.loadUrl(windowParam.realUrl);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause event goes out before pages may be paused, so the page can still run its
        // handler.
        dispatchEvent(MDConstants.SYS_EVENT_PAUSE, null);
        // With ISCONTINUERUNJS set, pages keep running while the window is paused.
        setPagesRunning(MDConstants.ISCONTINUERUNJS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages resume first so they can handle the resume event.
        setPagesRunning(true);
        dispatchEvent(MDConstants.SYS_EVENT_RESUME, null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden window's pages pause unless ISCONTINUERUNJS is set; becoming visible always
        // resumes them.
        setPagesRunning(!hidden || MDConstants.ISCONTINUERUNJS);
    }

    @Override
    public void onDestroyView() {
        for (MDWebview webview : allWebviews()) {
            webview.destroy();
        }
        // Cleared so a recreated view does not keep destroyed pages.
        frames.clear();
        super.onDestroyView();
    }

    /**
     * 页面不显示时，是否继续执行脚本由 running 决定
     */
    private void setPagesRunning(boolean running) {
        for (MDWebview webview : allWebviews()) {
            if (running) {
                webview.onResume();
            } else {
                webview.onPause();
            }
        }
    }

    private List<MDWebview> allWebviews() {
        // A fresh list, main page first and then frames in insertion order, so callers may change
        // frames while iterating.
        List<MDWebview> webviews = new ArrayList<MDWebview>();
        if (mainWebview != null) {
            webviews.add(mainWebview);
        }
        webviews.addAll(frames.values());
        return webviews;
    }

    private MDActivity getMDActivity() {
        return (MDActivity) getActivity();
    }

    /**
     * 主页面或名为 name 的 frame
     */
    private MDWebview findWebview(String name) {
        // An empty name or the window's own name means the main page; an unknown frame name gives
        // null.
        if (MDTextUtil.isEmpty(name) || name.equals(getName())) {
            return mainWebview;
        }
        return frames.get(name);
    }

    /* ---------------- 窗口 ---------------- */

    public void openWindow(WindowParam windowParam) {
        getMDActivity().startWindow(windowParam);
    }

    /**
     * 关闭名为 param.name 的窗口，没有名字时关闭本窗口
     */
    public void closeWindow(WindowParam windowParam) {
        String name = windowParam == null || MDTextUtil.isEmpty(windowParam.name) ? getName() : windowParam.name;
        getMDActivity().getMdFragmentManager().closeWindow(name);
    }

    /**
     * 关闭 param 中 name 所指窗口之上的窗口
     */
    public void popToWindow(String windowParam) {
        if (MDTextUtil.isEmpty(windowParam)) {
            return;
        }
        // The argument is a JSON object string and only its "name" entry is used, e.g.
        // {"name":"home"} pops back to window home.
        String name = MDGsonUtil.jsonToMap(windowParam).get("name");
        if (!MDTextUtil.isEmpty(name)) {
            getMDActivity().getMdFragmentManager().popToWindow(name);
        }
    }

    public void setWinAttr(JSONObject attr) {
        // Only keys present in attr are applied; an invalid bgColor becomes white.
        if (attr.has("bgColor")) {
            rootView.setBackgroundColor(parseColor(attr.optString("bgColor"), Color.WHITE));
        }
        if (attr.has("bounces")) {
            setBounces(mainWebview, attr.optBoolean("bounces"));
        }
        if (attr.has("vScrollBarEnabled")) {
            mainWebview.setVerticalScrollBarEnabled(attr.optBoolean("vScrollBarEnabled"));
        }
        if (attr.has("hScrollBarEnabled")) {
            mainWebview.setHorizontalScrollBarEnabled(attr.optBoolean("hScrollBarEnabled"));
        }
    }

    /* ---------------- frame ---------------- */

    public void openFrame(WindowParam frame) {
        MDWebview webview = frames.get(frame.name);
        // A frame with the same name is reused: its parameters are reapplied and the new URL is
        // loaded. A new frame goes on top of all root children.
        if (webview == null) {
            webview = new MDWebview(getActivity(), this, frame.name);
            rootView.addView(new MDBrowser(getActivity(), webview));
            frames.put(frame.name, webview);
        }
        applyFrameParam(webview, frame, null);
        webview.loadUrl(frame.realUrl);
    }

    public void setFrameAttr(WindowParam frame, JSONObject attr) {
        MDWebview webview = frames.get(frame.name);
        if (webview != null) {
            applyFrameParam(webview, frame, attr);
        }
    }

    /**
     * attr 为空时应用全部参数，否则只应用 attr 中给出的
     */
    private void applyFrameParam(MDWebview webview, WindowParam frame, JSONObject attr) {
        MDBrowser browser = webview.getMdBrowser();
        if (attr == null || attr.has("pageParam")) {
            // Only stored here; onPageLoaded injects it when the load finishes.
            webview.setPageParams(frame.mdpageParams);
        }
        if (attr == null || attr.has("bgColor")) {
            // Frames default to transparent so the page beneath shows through.
            webview.setBackgroundColor(parseColor(frame.bgColor, Color.TRANSPARENT));
        }
        if (attr == null || attr.has("bounces")) {
            setBounces(webview, frame.bounces);
        }
        if (attr == null || attr.has("hidden")) {
            // Visibility and layout act on the MDBrowser wrapper, so any views added to it move
            // and hide with the page.
            browser.setVisibility(frame.hidden ? View.GONE : View.VISIBLE);
        }
        if (attr == null || attr.has("rect")) {
            browser.setLayoutParams(frameLayoutParams(frame.rect));
        }
    }

    /**
     * A null rect fills the root. Otherwise values are dp: {x:10, y:20, w:0, h:100} gives full
     * width, 100dp height and margins of 10dp left and 20dp top. A w or h of zero or less means
     * fill.
     */
    private FrameLayout.LayoutParams frameLayoutParams(WindowParam.Rect rect) {
        if (rect == null) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Context context = getActivity();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                rect.w > 0 ? DensityUtil.dip2px(context, rect.w) : ViewGroup.LayoutParams.MATCH_PARENT,
                rect.h > 0 ? DensityUtil.dip2px(context, rect.h) : ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = DensityUtil.dip2px(context, rect.x);
        params.topMargin = DensityUtil.dip2px(context, rect.y);
        return params;
    }

    public void closeFrame(String name) {
        // Taken out of the map first, so closing the same name a second time does nothing.
        MDWebview webview = frames.remove(name);
        if (webview != null) {
            rootView.removeView(webview.getMdBrowser());
            webview.destroy();
        }
    }

    /**
     * 把 frame from 放到 frame to 之上，to 为空时放到最上层
     */
    public void bringFrameToFront(String from, String to) {
        moveFrame(from, to, true);
    }

    /**
     * 把 frame from 放到 frame to 之下，to 为空时放到主页面之上的最下层
     */
    public void sendFrameToBack(String from, String to) {
        moveFrame(from, to, false);
    }

    /**
     * The index is computed after the view is removed. With root children [main, A, B, C],
     * bringing A to the front gives [main, B, C, A], and sending C back behind B gives [main, A,
     * C, B]. Sending back with no target puts it at index 1, just above main. Group containers are
     * root children too and count in these positions.
     */
    private void moveFrame(String from, String to, boolean front) {
        MDWebview webview = frames.get(from);
        if (webview == null) {
            return;
        }
        MDWebview target = MDTextUtil.isEmpty(to) ? null : frames.get(to);
        View browser = webview.getMdBrowser();
        rootView.removeView(browser);
        int index;
        if (target == null) {
            index = front ? rootView.getChildCount() : 1;
        } else {
            index = rootView.indexOfChild(target.getMdBrowser()) + (front ? 1 : 0);
        }
        rootView.addView(browser, index);
    }

    /**
     * 在 duration 内把 frame 平移、缩放并改变透明度，结束后回调主页面
     */
    public void doFrameAnimation(FrameAnimation animation, final String callbackId) {
        // A missing frame gets no animation and no callback.
        MDWebview webview = frames.get(animation.name);
        if (webview == null) {
            return;
        }
        Context context = getActivity();
        ViewPropertyAnimator animator = webview.getMdBrowser().animate()
                .setStartDelay(animation.delay)
                .setDuration(animation.duration)
                .alpha(animation.alpha);
        if (animation.translation != null) {
            // Translation is given in dp and converted to pixels; scale and alpha are used as
            // given.
            animator.translationX(DensityUtil.dip2px(context, animation.translation.x))
                    .translationY(DensityUtil.dip2px(context, animation.translation.y));
        }
        if (animation.scale != null) {
            animator.scaleX(animation.scale.x).scaleY(animation.scale.y);
        }
        animator.withEndAction(new Runnable() {
            @Override
            public void run() {
                // The callback always goes to the main page, whichever page asked for the
                // animation.
                callback(mainWebview, callbackId, "{\"status\":true}");
            }
        }).start();
    }

    /* ---------------- frame 组 ---------------- */

    public void openFrameGroup(WindowParam group, String fromName, String callbackId) {
        // A group with the same name is closed first, so reopening replaces its frames.
        closeFrameGroup(group.name);
        FrameGroup frameGroup = new FrameGroup();
        frameGroup.param = group;
        frameGroup.from = fromName;
        frameGroup.callbackId = callbackId;
        frameGroup.container = new FrameLayout(getActivity());
        frameGroup.container.setLayoutParams(frameLayoutParams(group.rect));
        frameGroup.container.setBackgroundColor(parseColor(group.bgColor, Color.TRANSPARENT));
        if (group.frames != null) {
            for (WindowParam frame : group.frames) {
                // Group frames also enter the shared frames map, so lifecycle, events, findWebview
                // and frame calls by name reach them. Their views live in the group container, not
                // the root.
                MDWebview webview = new MDWebview(getActivity(), this, frame.name);
                frameGroup.container.addView(new MDBrowser(getActivity(), webview));
                frames.put(frame.name, webview);
                webview.setPageParams(frame.mdpageParams);
                webview.loadUrl(frame.realUrl);
            }
        }
        rootView.addView(frameGroup.container);
        frameGroups.put(group.name, frameGroup);
        // Shows the initial index and reports it to the opening page; an out-of-range index leaves
        // every frame visible and sends no callback.
        showGroupFrame(frameGroup, group.index);
    }

    public void setFrameGroupIndex(WindowParam group) {
        FrameGroup frameGroup = frameGroups.get(group.name);
        if (frameGroup != null) {
            showGroupFrame(frameGroup, group.index);
        }
    }

    public void setFrameGroupAttr(WindowParam group) {
        FrameGroup frameGroup = frameGroups.get(group.name);
        if (frameGroup == null) {
            return;
        }
        // hidden is always applied; rect only when given.
        frameGroup.container.setVisibility(group.hidden ? View.GONE : View.VISIBLE);
        if (group.rect != null) {
            frameGroup.container.setLayoutParams(frameLayoutParams(group.rect));
        }
    }

    public void closeFrameGroup(String name) {
        FrameGroup frameGroup = frameGroups.remove(name);
        if (frameGroup == null) {
            return;
        }
        if (frameGroup.param.frames != null) {
            // Frames are found by the names in the group's own parameters and destroyed; the
            // container is then removed with their views.
            for (WindowParam frame : frameGroup.param.frames) {
                MDWebview webview = frames.remove(frame.name);
                if (webview != null) {
                    webview.destroy();
                }
            }
        }
        rootView.removeView(frameGroup.container);
    }

    /**
     * 只显示组中第 index 个 frame，并把序号回调给打开组的页面
     */
    private void showGroupFrame(FrameGroup frameGroup, int index) {
        // Children follow the order of the group's frames. With three frames and index 1, only the
        // second is visible and the opening page receives {"index":1}.
        int count = frameGroup.container.getChildCount();
        if (index < 0 || index >= count) {
            return;
        }
        for (int i = 0; i < count; i++) {
            frameGroup.container.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        callback(findWebview(frameGroup.from), frameGroup.callbackId, "{\"index\":" + index + "}");
    }

    static class FrameGroup {
        /**
         * The group parameters, the page that opened it (empty means the main page), the callback
         * for index changes, and the view holding its frames.
         */
        WindowParam param;
        String from;
        String callbackId;
        FrameLayout container;
    }

    /* ---------------- 脚本与事件 ---------------- */

    /**
     * 在名为 name 的窗口（为空时本窗口）或其 frame frameName 中执行脚本
     */
    public void execScript(String name, String frameName, String script) {
        // A named window is looked up among all windows of the activity, so one page can run
        // script in another. Unknown window or frame names do nothing.
        MDWindow window = MDTextUtil.isEmpty(name) ? this : getMDActivity().getMdFragmentManager().findWindowFragment(name);
        if (window == null) {
            return;
        }
        MDWebview webview = MDTextUtil.isEmpty(frameName) ? window.mainWebview : window.frames.get(frameName);
        if (webview != null) {
            webview.evaluateJavascript(script, null);
        }
    }

    /**
     * 事件发给所有窗口的页面
     */
    public void dispatchEvnets(String name, String data) {
        getMDActivity().getMdFragmentManager().dispatchEvent(name, data);
    }

    /**
     * 事件发给本窗口监听它的页面，返回是否有页面监听
     */
    public boolean dispatchEvent(String name, String data) {
        boolean listened = false;
        for (MDWebview webview : allWebviews()) {
            // A non-short-circuit or, so every listening page gets the event even after one
            // returned true.
            listened |= webview.dispatchEvent(name, data);
        }
        return listened;
    }

    /**
     * 窗口 from（或其 frame frameName）监听的事件
     */
    public String getEventsLisener(String from, String frameName) {
        MDWindow window = getMDActivity().getMdFragmentManager().findWindowFragment(from);
        // An unknown window or frame yields the empty JSON array "[]".
        MDWebview webview = window == null ? null : window.findWebview(frameName);
        return webview == null ? "[]" : webview.getEventListeners();
    }

    private void callback(MDWebview webview, String callbackId, String data) {
        // No page or an empty callback id means nothing is sent.
        if (webview == null || MDTextUtil.isEmpty(callbackId)) {
            return;
        }
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        webview.excuteCallback(info);
    }

    /* ---------------- 页面导航 ---------------- */

    public boolean canGoBack(String name) {
        MDWebview webview = findWebview(name);
        return webview != null && webview.canGoBack();
    }

    public void goBack(String name, MDWebview from) {
        // Falls back to the calling page when name matches no page, so from must then be non-null.
        MDWebview webview = findWebview(name);
        (webview == null ? from : webview).goBack();
    }

    public boolean canGoForward(String name) {
        MDWebview webview = findWebview(name);
        return webview != null && webview.canGoForward();
    }

    public void goForward(String name) {
        MDWebview webview = findWebview(name);
        if (webview != null) {
            webview.goForward();
        }
    }

    /* ---------------- 返回键 ---------------- */

    /**
     * 返回键：页面监听 keyback 时交给页面；否则页面后退；不能后退时关闭窗口，根窗口退出应用
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back event is consumed but only ACTION_UP acts, so the Activity never handles the
        // matching ACTION_DOWN itself. A keyback listener takes priority over history.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (dispatchEvent(MDConstants.SYS_EVENT_KEYBACK, null)) {
                return true;
            }
            if (mainWebview.canGoBack()) {
                mainWebview.goBack();
            } else if (MDConstants.ROOTWINDOWNAME.equals(getName())) {
                getActivity().finish();
            } else {
                closeWindow(null);
            }
        }
        return true;
    }

    public void registerDispatchKeyEvent(MDModule module) {
        // A module is listed once however often it registers.
        if (!keyEventModules.contains(module)) {
            keyEventModules.add(module);
        }
    }

    /**
     * 注册了按键的模块先处理，其次窗口自己
     */
    boolean handleKeyEvent(KeyEvent event) {
        // Iterates a copy so a handler may register another module meanwhile; the first module
        // returning true ends dispatch.
        for (MDModule module : new ArrayList<MDModule>(keyEventModules)) {
            if (module.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return dispatchKeyEvent(event);
    }

    /* ---------------- 模块的视图与结果 ---------------- */

    public void insertViewToCurWindow(View child, FrameLayout.LayoutParams params) {
        // Added as the last root child, above the main page, frames and groups.
        rootView.addView(child, params);
    }

    public void insertViewToWebview(View child, ViewGroup.LayoutParams params, String animType) {
        // Added inside the main page's MDBrowser, so it moves and hides with the main page.
        mainWebview.getMdBrowser().addView(child, params);
        int animId = animationOf(animType);
        if (animId != 0) {
            child.startAnimation(AnimationUtils.loadAnimation(getActivity(), animId));
        }
    }

    private static int animationOf(String animType) {
        // Only "fade" and "push" animate; any other value, including null, gives 0 and no
        // animation.
        if ("fade".equals(animType)) {
            return android.R.anim.fade_in;
        } else if ("push".equals(animType)) {
            return android.R.anim.slide_in_left;
        }
        return 0;
    }

    public void removeViewFromCurWindow(View child) {
        // Works whichever container holds the view; a view without a parent is ignored.
        ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
        }
    }

    public void registerFragmetForResult(MDModule module) {
        if (!resultModules.contains(module)) {
            resultModules.add(module);
        }
    }

    public void registerAcitvityForResult(MDModule module) {
        // Activity and fragment results share one list, since both arrive through this fragment's
        // onActivityResult.
        registerFragmetForResult(module);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every registered module receives each result, whatever its requestCode.
        for (MDModule module : new ArrayList<MDModule>(resultModules)) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* ---------------- 对话框 ---------------- */

    public void alert(UIAlertParam alertParam, Context context) {
        // No item listener is passed, so no button index is reported back.
        new UIAlertDialog(alertParam, context, null).create().show();
    }

    public void confirm(UIAlertParam alertParam, Context context, DialogUtil.OnButtonClickListener listener) {
        // The tapped button's index is passed on unchanged.
        new UIAlertDialog(alertParam, context, new DialogUtil.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                listener.onClick(index);
            }
        }).create().show();
    }

    public void prompt(UIPromptParam promptParam, Context context, DialogUtil.OnButtonClickListener listener, TextWatcher watcher) {
        // 先加监听再放默认文字：不改动直接点按钮时，页面也得到默认文字
        EditText editText = new EditText(context);
        editText.addTextChangedListener(watcher);
        editText.setText(promptParam.text);
        // Any other type keeps the default text input.
        if ("password".equals(promptParam.type)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if ("number".equals(promptParam.type)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        AlertDialog dialog = new UIAlertDialog(promptParam, context, new DialogUtil.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                listener.onClick(index);
            }
        }).create();
        // The field is attached after create and before show, so it appears in the shown dialog.
        dialog.setView(editText);
        dialog.show();
    }

    /* ---------------- 工具 ---------------- */

    private static void setBounces(MDWebview webview, boolean bounces) {
        // Over-scroll is always on when bounces is true, never when false.
        webview.setOverScrollMode(bounces ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    /**
     * Empty or unparsable colours give the default. "#FF0000" parses, "red" is a name
     * Color.parseColor accepts, and "xyz" throws and becomes the default.
     */
    private static int parseColor(String color, int defaultColor) {
        if (MDTextUtil.isEmpty(color)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
