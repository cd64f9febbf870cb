/*
 * Holds the engine's shared configuration as public static fields. These are fixed string keys for
 * broadcast actions, page event names, button, progress and orientation identifiers, HTTP method
 * names and bar sizes, plus mutable process-wide state such as cookies, API permission records,
 * splash entries and window references. Two static blocks fill privacyIcons and SYSTEMEVENTES
 * once, when the class loads. Nothing is synchronized, so every class in the process reads and
 * writes the same instances, and the collections need outside locking if used from more than one
 * thread. MDHttpUtil matches request.method against the METHOD_ values here to choose an HTTP
 * verb.
 */
package com.pelronor.hybird.md.engine.util;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.pelronor.WindowCloseListener;
import com.pelronor.WebviewWrapper;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.mdmodule.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配置类
 */
public class MDConstants {

    /**
     * Mutable mode flags shared by the whole process; only PATH_REALSE starts true, and a write
     * made anywhere is seen by every later read.
     */
    public static boolean PATH_REALSE = true;
    public static boolean PATH_MODULE = false;
    public static boolean PATH_LOADER = false;
    public static boolean ISAPPLOADER = false;
    /**
     * These two have no initializer, so they start as false until some code assigns them.
     */
    public static boolean ISCONTINUERUNJS;
    public static boolean ORIENTATION;


    public static final String ENGINE_VERSION = "2.0.9_20170120_01";

    /**
     * webview param
     */
    public static String PERMISSCONTENT = "PERMISS_CONTENT";
    /**
     * Single listener slot that is null until assigned, so readers must check for null before
     * calling it.
     */
    public static WindowCloseListener mIWinClose;
    /**
     * Shared collections backed by HashMap, HashSet and ArrayList; they start empty, live for the
     * whole process and are not thread-safe.
     */
    public static Map<String, String> cookieMap = new HashMap<String, String>();
    public static Set<String> apiPermissSet = new HashSet<String>();
    public static Map<String, String> apiPermissSetTime = new HashMap<String, String>();
    public static List<SplashEntity> splashEntities = new ArrayList<SplashEntity>();
    /**
     * Maps a permission group name to a drawable resource id. A name that is not one of the five
     * keys below gets null, and unboxing that null into an int throws.
     */
    public static Map<String ,Integer> privacyIcons = new HashMap<String, Integer>();
    static {
        // Keys are upper case and matched exactly, so a lookup with "camera" finds nothing.
        privacyIcons.put("CAMERA", R.drawable.pri_camera);
        privacyIcons.put("CONTACTS", R.drawable.pri_plist);
        privacyIcons.put("LOCATION", R.drawable.pri_location);
        privacyIcons.put("MICROPHONE", R.drawable.pri_microphone);
        privacyIcons.put("STORAGE", R.drawable.pri_ablum);
    }



    /**
     * html 加载完 action
     */
    public static final String ACTION_HTML_LOAD_FINISH = "com.pelronor.html.loadingfinish";

    /**
     * JPush
     */ //  action
    public static final String ACTON_JPUSH = "jpush";
    public static final String ACTON_JPUSH_DATA = "jpushData";
    /**
     * Same text as SYS_EVENT_NOTIFYCLICKED, so a string comparison cannot tell the two apart.
     */
    public static final String ACTON_JPUSH_EVENT = "notifyclicked";
    public static final String ACTON_SENDLOACALNOTIFICATION = "com.pelronor.sendLocalNotification";

    public static final String UMS_URL = "http://203.0.113.10:9089/md_count/index.php?/ums";
    public static final String SYSTEM_INFO = "android";


    /**
     * 开机等画面 action
     */
    public static final String ACTION_SPLASH_FINISH = "com.pelronor.splashfinish";

    /**
     * 手动关闭
     */
    public static final String ACTION_MANUAL_CLOSE = "com.pelronor.manualclose";


    /**
     * root Window name
     */
    public static final String ROOTWINDOWNAME = "root";

    /**
     * Window param key
     */
    public static final String KEY_FRAGMENT_BUNDLE = "WindowParam";

    /**
     * Window param key
     */
    public static final String KEY_FRAGMENT_ISROOT = "isroot";

    /**
     * SYS VALUE
     */
    public static final String SYS_EVENT_KEYBOARDSHOW = "keyboardshow";
    public static final String SYS_EVENT_KEYBOARDHIDE = "keyboardhide";
    public static final String SYS_EVENT_KEYBACK = "keyback";
    public static final String SYS_EVENT_KEYBMENU = "keymenu";
    public static final String SYS_EVENT_LOADMORE = "onLoadMore";
    public static final String SYS_EVENT_OFFLINE = "offline";
    public static final String SYS_EVENT_ONLINE = "online";
    public static final String SYS_EVENT_PAUSE = "pause";
    public static final String SYS_EVENT_RESUME = "resume";
    public static final String SYS_EVENT_FOREGROUD = "foreground";
    public static final String SYS_EVENT_BACKGROUND = "background";
    public static final String SYS_EVENT_SCROLLTOTOP = "scrolltotop";
    public static final String SYS_EVENT_SCROLLTOBOTTOM = "scrolltobottom";
    public static final String SYS_EVENT_ONREFRESH = "onRefresh";
    public static final String SYS_EVENT_NOTIFYCLICKED = "notifyclicked";
    public static final String SYS_EVENT_RIGHTBTNCLICKED = "navrightclicked";
    public static final String SYS_EVENT_LEFTBTNCLICKED = "navleftclicked";
    public static final String SYS_EVENT_CLOSEBTNCLICKED = "navcloseclicked";

    public static final String SYS_EVENT_SWIPEUP = "swipeup";
    public static final String SYS_EVENT_SWIPEDOWN = "swipedown";
    public static final String SYS_EVENT_SWIPELEFT = "swipeleft";
    public static final String SYS_EVENT_SWIPERIGHT = "swiperight";
    public static final String SYS_EVENT_SHAKE = "shake";

    /**
     * Lists all 23 SYS_EVENT_ names exactly once; a new event constant only appears here if it is
     * also added to the block below. The field is public and not final, so it can be replaced or
     * changed at runtime.
     */
    public static ArrayList<String> SYSTEMEVENTES;

    static {
        // Insertion order differs from declaration order, with keyback first, which matters to any
        // code that walks the list by index.
        SYSTEMEVENTES = new ArrayList<String>();
        SYSTEMEVENTES.add(SYS_EVENT_KEYBACK);
        SYSTEMEVENTES.add(SYS_EVENT_KEYBOARDSHOW);
        SYSTEMEVENTES.add(SYS_EVENT_KEYBOARDHIDE);
        SYSTEMEVENTES.add(SYS_EVENT_KEYBMENU);
        SYSTEMEVENTES.add(SYS_EVENT_OFFLINE);
        SYSTEMEVENTES.add(SYS_EVENT_ONLINE);
        SYSTEMEVENTES.add(SYS_EVENT_PAUSE);
        SYSTEMEVENTES.add(SYS_EVENT_RESUME);
        SYSTEMEVENTES.add(SYS_EVENT_FOREGROUD);
        SYSTEMEVENTES.add(SYS_EVENT_BACKGROUND);
        SYSTEMEVENTES.add(SYS_EVENT_SCROLLTOTOP);
        SYSTEMEVENTES.add(SYS_EVENT_SCROLLTOBOTTOM);
        SYSTEMEVENTES.add(SYS_EVENT_ONREFRESH);
        SYSTEMEVENTES.add(SYS_EVENT_LOADMORE);
        SYSTEMEVENTES.add(SYS_EVENT_NOTIFYCLICKED);
        SYSTEMEVENTES.add(SYS_EVENT_RIGHTBTNCLICKED);
        SYSTEMEVENTES.add(SYS_EVENT_LEFTBTNCLICKED);
        SYSTEMEVENTES.add(SYS_EVENT_CLOSEBTNCLICKED);
        SYSTEMEVENTES.add(SYS_EVENT_SWIPEUP);
        SYSTEMEVENTES.add(SYS_EVENT_SWIPEDOWN);
        SYSTEMEVENTES.add(SYS_EVENT_SWIPELEFT);
        SYSTEMEVENTES.add(SYS_EVENT_SWIPERIGHT);
        SYSTEMEVENTES.add(SYS_EVENT_SHAKE);
    }


    /**
     * 可参与组装的配置
     */
    public static int THRESHOLDTOP = -1;
    /**
     * Both thresholds start at -1 and stay there until assigned.
     */
    public static int THRESHOLDBOTTOM = -1;


    /**
     * init var and value
     */
    public static final String ACTION_CUS_GLOABLE_EVENT = "com.pelronor.gloable.event";
    public static final String FLAG_CUS_GLOABLE_EVENT = "event";
    public static final String FLAG_CUS_GLOABLE_EVENT_DATA = "eventData";


    public static final String BTN_IMG_BACK = "back";
    public static final String BTN_IMG_CLOSE = "close";
    public static final String BTN_IMG_MORE = "more";
    public static final String BTN_IMG_ADD = "add";
    public static final String BTN_TYPE_TXT = "txt";
    public static final String BTN_TYPE_IMG = "img";


    /**
     * HttpUtil
     */
    public static final String METHOD_GET = "get";
    /**
     * All method names are lower case, and MDHttpUtil.excuteRequest compares them with equals. A
     * request whose method is "POST" therefore matches no branch and sends nothing, while an empty
     * method is treated as get.
     */
    public static final String METHOD_POST = "post";
    public static final String METHOD_PUT = "put";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_HEAD = "head";


    /**
     * 常量值
     */
    public static final int DOWNLOAD_ING = 0;
    /**
     * Download state codes: 0 while running, 1 after success, 2 after failure.
     */
    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_FAILED = 2;


    /**
     * 进度条
     */
    public final static String PROGRESS_TYP_BAR = "progressbar";
    public final static String PROGRESS_TYP_CIRCLE = "circle";


    /**
     * FRAME
     */
    public static final int CONTAINERVIEWID = 65537;

    /**
     * Mutable default frame colour, given as a colour name rather than a hex value.
     */
    public static String FRAME_BACKGROUNDCOLOR = "transparent";

    public static final String SCREEN_PORTRAIT = "portrait";
    public static final String SCREEN_LANDSCAPERIGHT = "landscapeRight";
    public static final String SCREEN_LANDSCAPELEFT = "landscapeLeft";
    public static final String SCREEN_PORTRAITUPSIDEDOWN = "portraitUpsideDown";
    public static final String SCREEN_UNKNOWN = "unknown";

    public static final String INTER_EASEIN = "easein ";
    public static final String INTER_EASEOUT = "easeout";
    public static final String INTER_EASEINOUT = "easeinout";
    public static final String INTER_LINEAR = "inear";

    /**
     * Starts empty and nothing in this class fills it, so a lookup made before it is filled
     * returns null.
     */
    public static HashMap<String, Integer> orientationMap = new HashMap<String, Integer>();


    /**
     * TitleBar
     */
    public static int NAVIGATIONBAR_BAR_HEIGHT;

    /**
     * Upper bound, paired with the lower bound of 50 below; the units are not stated here.
     */
    public static final int MAX_TITLE_BAR_BTN_WIDTH = 60;

    public static final int MIN_TITLE_BAR_BTN_WIDTH = 50;

    /**
     * Fixed bar sizes, 20 for the status bar and 50 for the title bar; NAVIGATIONBAR_BAR_HEIGHT
     * above is mutable and starts at 0.
     */
    public static final int STATUS_BAR_HEIGHT = 20;

    public static final int TITLE_BAR_HEIGHT = 50;
    /**
     * Mutable default title bar background, as a hex colour string.
     */
    public static String DEFALUTTITLEBG ="#03a9f4";

    /**
     * Null until assigned, so readers must check before drawing it.
     */
    public static Drawable splashDrawable;

    /**
     * Two independent activity slots, one typed as MDActivity and one as FragmentActivity. Both
     * start null, and setting one does not set the other.
     */
    public static MDActivity mActivity;
    public static FragmentActivity mFActivity;


    /**
     * 静态资源
     */
    public static List<MDWebview> webviewList = new ArrayList<MDWebview>();


    /**
     * db path map
     */

    public static Map<String, SQLiteDatabase> dbMap = new HashMap<String, SQLiteDatabase>();


    /**
     * 重新加载的webview
     */

    public static WebviewWrapper reWebview;

}
