/*
 * Checks the release and loader updates, splash downloads, startup security checks and crash
 * recording against a local HTTP server started for each test. The server answers from the routes
 * map by request path and records the request headers it saw, so a test stages a status JSON, an
 * APK or an image under a path, points the code at url(path), and reads seenHeaders afterwards.
 * Network replies come back on other threads, so await idles the main looper until a condition the
 * app's callback or UI sets becomes true. Dialogs, toasts and started activities are read through
 * Robolectric shadows, which follows each step from a check to the install intent or the saved
 * splash file.
 */
package com.pelronor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDUncatchExHandler;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer server;
    /**
     * Request path to response body; the test writes it while server threads read it, hence the
     * concurrent map.
     */
    private final Map<String, byte[]> routes = new ConcurrentHashMap<>();
    /**
     * Lower-cased header name to its first value; a later request carrying the same header
     * overwrites the earlier value.
     */
    private final Map<String, String> seenHeaders = new ConcurrentHashMap<>();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // HttpServer reports header names with its own capitalization, so they are lower-cased
            // to make lookups such as "token" and "app_id" work.
            exchange.getRequestHeaders().forEach((k, v) -> seenHeaders.put(k.toLowerCase(), v.get(0)));
            byte[] body = routes.get(exchange.getRequestURI().getPath());
            // Only the path is matched, so query strings are ignored; an unstaged path gets 404
            // with length -1, which means no body is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for open exchanges, freeing the port before the next test
        // starts its own server.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String md5(byte[] data) throws Exception {
        // MD5 of the bytes as hex, used both in the staged JSON and to build the expected splash
        // file name.
        return HexUtil.toHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * A blank image whose size identifies it later: the tests read the shown background's bitmap
     * width to tell which file was used.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog without a message into the string "null", so comparisons
        // with expected text simply fail instead of throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * One splash entry as the server and page send it, with start_time 0; the tests pass a large
     * end_time for entries meant to stay active and 1000 for the one that must be passed over.
     */
    private static String splash(int level, long end, String url, String md5) {
        return "{\"level\":" + level + ",\"start_time\":0,\"end_time\":" + end + ",\"image_url\":\"" + url
                + "\",\"image_md5\":\"" + md5 + "\"}";
    }

    /** Runs the main looper until the network's answer has arrived. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
        // replies posted there from network threads are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            TestApp.idle();
        }
        // The condition is read once more after the loop, so success in the last round still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Drops what the start has started (its permission request). */
    private static <T extends Activity> T started(T activity) {
        // Each call removes one queued intent, so the empty loop runs until none is left and later
        // peeks see only activities the test itself triggers.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return activity;
    }

    private Integer checkRelease(final Activity activity, String statusUrl) throws Exception {
        // as MDMainActivity.checkVersion: the status URL built from the config's appuid, here pointed at the test's server
        AppUpdater updater = new AppUpdater(activity);
        // The app id app_42 and version 1.0.0 given here later decide the fallback download path
        // and the same-version answer, while setAppKey receives the full status URL of this
        // server.
        updater.buildStatusUrl("app_42", "1.0.0");
        updater.setAppKey(statusUrl);
        updater.setHeaders(Collections.singletonMap("token", "t1"));
        // One-element holder so the anonymous callback can set the result; it stays null until
        // onCheckResult runs, which is what await polls.
        Integer[] code = new Integer[1];
        updater.checkForUpdate(new UpdateCallback() {
            public Activity getActivity() {
                return activity;
            }

            public void onCheckResult(int result, String msg) {
                code[0] = result;
            }

            public void onCancel() {
            }
        });
        await(() -> code[0] != null);
        return code[0];
    }

    /** G1: at start the release check offers a newer version; confirm downloads, checks and installs the APK. */
    @Test
    public void releaseUpdateOfferedDownloadedInstalled() throws Exception {
        MDMainActivity main = started(TestApp.startRoot().get());
        byte[] apk = "release apk".getBytes();
        // isForce is false, customUrl points at this server and md5 matches the staged APK, so the
        // download passes its check and gets installed.
        routes.put("/status", ("{\"data\":{\"version\":\"9.9.9\",\"message\":\"new one\",\"isForce\":false,\"customUrl\":\""
                + url("/app.apk") + "\",\"md5\":\"" + md5(apk) + "\"}}").getBytes());
        routes.put("/app.apk", apk);
        // 0 is the result when a newer version is offered; the dialog with the status message is
        // then showing.
        assertEquals(0, (int) checkRelease(main, url("/status")));
        assertEquals("t1", seenHeaders.get("token"));
        assertEquals("new one", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued, so the next line can take it once the download thread has
        // finished and the install was posted.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI comes from a FileProvider whose authority is the package name followed by
        // ".fileProvider".
        assertEquals(ctx.getPackageName() + ".fileProvider", install.getData().getAuthority());
        // The download is written as realse.apk in the APK base folder, and its bytes must equal
        // the served body.
        assertArrayEquals(apk, Files.readAllBytes(new File(MDFileUtil.getApkBaseFile(ctx), "realse.apk").toPath()));

        // without customUrl the APK comes from the update server's path of the app id the status URL was built with
        routes.put("/status", "{\"data\":{\"version\":\"9.9.9\",\"message\":\"no url\",\"md5\":\"0123\"}}".getBytes());
        // Reaches the OkHttpClient inside NetworkClient's singleton by reflection, so a copy with
        // an extra interceptor can replace it for this part.
        Field field = NetworkClient.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(NetworkClient.getInstance());
        List<String> fetched = new CopyOnWriteArrayList<>();
        field.set(NetworkClient.getInstance(), client.newBuilder().addInterceptor(chain -> {
            fetched.add(chain.request().url().toString());
            if (!"127.0.0.1".equals(chain.request().url().host())) {
                throw new IOException("only this machine");
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            assertEquals(0, (int) checkRelease(main, url("/status")));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A failed download shows the download-error toast, which marks that the fetch below
            // has been attempted.
            await(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
            // The last URL is the fallback path built from the app id and the offered version:
            // app_42 and 9.9.9 give a URL ending in /update/42/android?version=9.9.9.
            assertTrue(fetched.toString(), fetched.get(fetched.size() - 1).endsWith("/update/42/android?version=9.9.9"));
        } finally {
            // Puts the original client back, since the singleton outlives this test and would
            // otherwise keep the interceptor.
            field.set(NetworkClient.getInstance(), client);
        }

        // the app's own version, or no answer: a non-zero result (MDMainActivity then checks the splash)
        routes.put("/status", "{\"data\":{\"version\":\"1.0.0\"}}".getBytes());
        // A status version equal to the 1.0.0 given in checkRelease yields NO_UPDATE.
        assertEquals(RequestDelegate.NO_UPDATE, (int) checkRelease(main, url("/status")));
        // A 404 from the status path yields CHECK_FAILED instead.
        assertEquals(RequestDelegate.CHECK_FAILED, (int) checkRelease(main, url("/missing")));
    }

    /** G2: the loader's update.json (a download with the wrong md5 is not installed) and the splash list. */
    @Test
    public void loaderUpdateAndSplashList() throws Exception {
        Activity activity = started(TestApp.startRoot().get());
        routes.put("/update.json", ("{\"version\":\"9.9.9\",\"msg\":\"loader\",\"forceUpdate\":false,\"downUrl\":\""
                + url("/loader.apk") + "\",\"md5\":\"0123\"}").getBytes());
        routes.put("/loader.apk", "loader apk".getBytes());
        new LoaderUpdater(activity, url("/update.json")).checkUpdate();
        await(() -> "loader".equals(latestMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected download leaves no loader.apk behind and starts no install activity.
        assertFalse(new File(MDFileUtil.getApkBaseFile(ctx), "loader.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a download whose md5 starts with 0 is installed, in a new task
        byte[] apk = "loader apk 35".getBytes();
        // This time the md5 is computed from the served bytes, so the check passes.
        routes.put("/update.json", ("{\"version\":\"9.9.9\",\"msg\":\"loader 2\",\"downUrl\":\"" + url("/loader.apk")
                + "\",\"md5\":\"" + md5(apk) + "\"}").getBytes());
        routes.put("/loader.apk", apk);
        new LoaderUpdater(activity, url("/update.json")).checkUpdate();
        await(() -> "loader 2".equals(latestMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue((shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        byte[] image = png(3, 2);
        routes.put("/splash", ("{\"success\":true,\"msg\":\"\",\"data\":[" + splash(1, 4102444800L, url("/img/s.png"), md5(image))
                + "]}").getBytes());
        routes.put("/img/s.png", image);
        // The map becomes request headers, which the server records and the app_id assertion below
        // reads.
        new LoaderUpdater(ctx).loadSplash(url("/splash"), Collections.singletonMap("app_id", "a1"), ctx);
        // Splash images are stored under their md5 with a .png extension in the splash folder.
        File file = new File(MDFileUtil.getSplashPath(ctx), md5(image) + ".png");
        // the list is saved again once its images are downloaded
        await(() -> file.exists() && String.valueOf(MDSharedPreference.getData(ctx, SplashActivity.splashKey))
                .contains("\"downloadStatus\":1"));
        assertEquals("a1", seenHeaders.get("app_id"));
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }

    /** G3: the page saves splash images; the next start shows the image of the highest level still active. */
    @Test
    public void savedSplashShownOnNextStart() throws Exception {
        MDWebview web = TestApp.rootWebview(TestApp.startRoot().get());
        byte[] low = png(2, 2);
        byte[] high = png(5, 3);
        byte[] expired = png(7, 7);
        routes.put("/low.png", low);
        routes.put("/high.png", high);
        routes.put("/expired.png", expired);
        String data = "[" + splash(1, 4102444800L, url("/low.png"), md5(low)) + "," + splash(2, 4102444800L, url("/high.png"), md5(high))
                + "," + splash(3, 1000L, url("/expired.png"), md5(expired)) + "]";
        // The same three entries are first stored through SplashDownloadUtil, then handed to the
        // page's saveSplash call, which calls back with the id "sp" once done.
        SplashDownloadUtil.saveSplash(ctx, new ArrayList<>(com.alibaba.fastjson.JSON.parseArray(data, SplashEntity.class)));
        TestApp.call(web, "", "saveSplash", "{\"data\":" + data + "}", "sp");
        // Waits until the native side has run the callback script for "sp" in the root page.
        await(() -> TestApp.lastScript(web) != null && TestApp.lastScript(web).contains("\"sp\""));
        // The result is a JSON string inside a JavaScript string literal, so its quotes appear
        // escaped as \"code\":0.
        assertTrue(TestApp.lastScript(web).contains("\\\"code\\\":0"));

        // The static field outlives the activities of earlier starts in this process, so it is
        // cleared before the launch whose background is checked.
        MDConstants.splashDrawable = null;
        SplashActivity splash = TestApp.launch().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The level-3 entry with end_time 1000 is passed over; of the two active entries level 2
        // wins, so the background of the content's first child is the 5-pixel-wide image.
        assertEquals(5, ((BitmapDrawable) content.getChildAt(0).getBackground()).getBitmap().getWidth());
    }

    /** G3: a splash image whose URL has no extension is saved as .png, and shown on the next start. */
    @Test
    public void splashImageUrlWithoutExtension() throws Exception {
        MDWebview web = TestApp.rootWebview(TestApp.startRoot().get());
        byte[] image = png(4, 4);
        // The route has no file extension, so the saved name cannot be taken from the URL.
        routes.put("/img/s", image);
        String data = "[" + splash(1, 4102444800L, url("/img/s"), md5(image)) + "]";
        SplashDownloadUtil.saveSplash(ctx, new ArrayList<>(com.alibaba.fastjson.JSON.parseArray(data, SplashEntity.class)));
        TestApp.call(web, "", "saveSplash", "{\"data\":" + data + "}", "sx");
        await(() -> TestApp.lastScript(web) != null && TestApp.lastScript(web).contains("\"sx\""));
        // The file is still named by the md5 with .png, and its bytes equal the served image.
        assertArrayEquals(image, Files.readAllBytes(new File(MDFileUtil.getSplashPath(ctx), md5(image) + ".png").toPath()));
        MDConstants.splashDrawable = null;
        ViewGroup content = TestApp.launch().get().findViewById(android.R.id.content);
        // A width of 4 shows the launch read the file saved above.
        assertEquals(4, ((BitmapDrawable) content.getChildAt(0).getBackground()).getBitmap().getWidth());
    }

    /** G4: the checks MDApplication applies read the device (the shipped BuildConfig sets no flag). */
    @Test
    public void securityChecksReadTheDevice() {
        // On Robolectric's default device none of the checks trips before the test changes
        // something.
        assertFalse(SecurityChecks.isBeingTracedByJava());
        assertFalse(SecurityChecks.isXposedExist());
        assertFalse(SecurityChecks.isWifiProxy(ctx));
        // The proxy is set only on the shadow ConnectivityManager; after that the Wi-Fi proxy
        // check reports true.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("127.0.0.1", 8888));
        assertTrue(SecurityChecks.isWifiProxy(ctx));

        assertFalse(SecurityChecks.isDebuggable(ctx));
        // The debuggable flag is set on the ApplicationInfo the context returns.
        ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(SecurityChecks.isDebuggable(ctx));

        ShadowBuild.setTags("release-keys");
        assertFalse(SecurityChecks.isRooted());
        // Build tags of test-keys instead of release-keys turn the root check true.
        ShadowBuild.setTags("test-keys");
        assertTrue(SecurityChecks.isRooted());

        assertFalse(SecurityChecks.isEmulator(ctx));
        // A generic emulator fingerprint turns the emulator check true.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertTrue(SecurityChecks.isEmulator(ctx));
    }

    /** G5: the handler the app's start installs writes an uncaught exception to the exception folder and hands it on. */
    @Test
    public void uncaughtExceptionRecorded() throws Exception {
        MDUncatchExHandler handler = MDUncatchExHandler.getAppExceptionHandler();
        // The app's start has already installed this handler as the default.
        assertEquals(handler, Thread.getDefaultUncaughtExceptionHandler());
        Throwable[] handedOn = new Throwable[1];
        // A recording handler becomes the default first, so the init that follows picks it up as
        // the one to hand exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        handler.init(ctx); // the recorder is now the previous handler
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom in worker");
            });
            thread.start();
            // The uncaught handler runs on the throwing thread before it dies, and join waits for
            // that death, so the recorder has run by the assertion.
            thread.join();
            assertEquals("boom in worker", handedOn[0].getMessage());
            boolean written = false;
            // Any file in the exception folder that holds the message counts as written.
            for (File file : MDFileUtil.getExceptionFile(ctx).listFiles()) {
                written |= new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("boom in worker");
            }
            assertTrue(written);
        } finally {
            // Clearing the default before re-running init leaves the handler installed with no
            // recorder behind it for later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
            handler.init(ctx);
        }
    }
}
