/*
 * Runs the engine's network bridge under Robolectric against a real HTTP server on a free loopback
 * port, which start() opens before each test and stop() shuts after it. serve() installs one
 * handler that records every request in requests and answers according to the path. page() and
 * ajax() make a call as the page would, then until() works through main-looper tasks, collecting
 * each new callback script in scripts, until the wanted answer shows. Assertions then read the
 * last script or the last recorded request. Other tests drive MDHttpUtil's listener API,
 * JsonConverterFactory, the quality monitor, shared cookies and a self-signed HTTPS server.
 */
package com.pelronor;

import android.Manifest;
import android.os.Looper;
import android.webkit.CookieManager;

import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.RequestListener;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private MDMainActivity activity;
    private MDWebview web;
    private HttpServer server;
    /**
     * Scheme, host and port that every test prefixes to its paths; d8 replaces it with an https
     * one once it has swapped the server.
     */
    private String base;
    /** Requests the server got: "METHOD uri|X-T header|Content-Type|body". */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Scripts the page got, quotes unescaped. */
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The activity comes from TestApp's started root, and its webview is the one every page
        // call in this class goes through.
        activity = TestApp.startRoot().get();
        web = TestApp.rootWebview(activity);
        // The permissions are granted up front so that calls which check them do not stop and wait
        // on a permission dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Port 0 lets the system choose a free port, which the next line reads back, so runs never
        // need a fixed port.
        server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still running,
        // such as a /slow handler that is asleep.
        server.stop(0);
        // SslConfig is a singleton, so d8's ignore-SSL setting would otherwise stay switched on
        // for later tests.
        SslConfig.getInstance().setIgnoreSSL(activity, false);
    }

    /** /slow answers after 3 s, /file with 64 KB taking 30 ms of the device clock, /missing with 404, others with {"ok":1}. */
    private <S extends HttpServer> S serve(S s) {
        // The one context on "/" catches every path, and it reads the whole request body before it
        // answers.
        s.createContext("/", ex -> {
            String body = new String(read(ex.getRequestBody()), "UTF-8");
            String path = ex.getRequestURI().getPath();
            // Missing headers are written as the literal text null, which is why the tests expect
            // strings such as "GET /echo?a=1|t|null|".
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("X-T")
                    + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|" + body);
            // The sleep runs on the handler's pool thread, which gives the tests three seconds to
            // cancel a call that is already in flight.
            if (path.equals("/slow")) sleep(3000);
            // Every /file transfer moves the device clock forward by 30 ms, so 65536 bytes are
            // seen to take 30 ms instead of no time at all.
            if (path.equals("/file")) ShadowSystemClock.advanceBy(Duration.ofMillis(30));
            byte[] out = path.equals("/file") ? new byte[65536] : "{\"ok\":1}".getBytes();
            ex.getResponseHeaders().add("X-R", "r");
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A length of -1 means no body, which HEAD needs. Other methods get the exact length,
            // for example 65536 for /file, and /missing gets a 404.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, head ? -1 : out.length);
            if (!head) ex.getResponseBody().write(out);
            ex.close();
        });
        // A cached pool lets a sleeping /slow handler sit alongside the requests that follow it; a
        // single dispatcher thread would hold them back.
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop copies in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Runs the main looper's tasks one at a time (the answers posted from OkHttp) until done holds. */
    private void until(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop is capped at 2000 passes. Each idle pass sleeps 5 ms, so a wait with nothing to
        // run gives up after at least about 10 s.
        for (int i = 0; i < 2000; i++) {
            String js = TestApp.lastScript(web);
            // A script is added only when it differs from the last one kept, after \" is turned
            // into ", so a script seen on many passes is stored once. Two identical callbacks in a
            // row are therefore also kept as one.
            if (js != null && (scripts.isEmpty() || !scripts.get(scripts.size() - 1).equals(js.replace("\\\"", "\"")))) {
                scripts.add(js.replace("\\\"", "\""));
            }
            if (done.getAsBoolean()) return;
            // Running one task at a time lets each script, a progress report for example, be seen
            // before a later one takes its place as the last script. When the looper is idle, the
            // short sleep gives OkHttp and the server time to post something.
            if (looper.isIdle()) sleep(5); else looper.runOneTask();
        }
        throw new AssertionError("timed out; scripts: " + scripts);
    }

    /** The page's call, then the first callback script for callbackId that holds token. */
    private String page(String method, String param, String callbackId, String token) {
        TestApp.call(web, "", method, param, callbackId);
        // Both the quoted callback id and the token must appear in the latest script. This way the
        // earlier progress scripts for the same id, as in page(..., "p", "\"status\":1"), do not
        // end the wait.
        until(() -> !scripts.isEmpty() && scripts.get(scripts.size() - 1).contains("\"" + callbackId + "\"")
                && scripts.get(scripts.size() - 1).contains(token));
        return scripts.get(scripts.size() - 1);
    }

    private String ajax(String id, String path, String rest) {
        // The url and the extra fields are wrapped in one JSON object, and the wait ends at the
        // first script for id that mentions status.
        return page("ajax", "{\"url\":\"" + base + path + "\"," + rest + "}", id, "status");
    }

    private String lastRequest() {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void d1Ajax() throws Exception {
        // A GET moves values into the query (?a=1) and passes the X-T header on. returnAll adds
        // the response headers, and X-R is matched in lower case because the bridge may change the
        // letter case of header names.
        String js = ajax("g", "/echo", "\"method\":\"get\",\"returnAll\":true,\"headers\":{\"X-T\":\"t\"},\"data\":{\"values\":{\"a\":\"1\"}}");
        assertTrue(js, js.contains("\"status\":1") && js.contains("\"body\":{\"ok\":1}") && js.toLowerCase().contains("\"x-r\":\"r\""));
        assertEquals("GET /echo?a=1|t|null|", lastRequest());
        // A POST with values sends them as a form-urlencoded body and adds nothing to the query.
        ajax("f", "/echo", "\"method\":\"post\",\"data\":{\"values\":{\"a\":\"1\"}}");
        assertEquals("POST /echo|null|application/x-www-form-urlencoded|a=1", lastRequest());
        // A body object is sent as JSON. The pattern allows for a suffix such as a charset after
        // application/json.
        ajax("j", "/echo", "\"method\":\"post\",\"data\":{\"body\":{\"k\":2}}");
        assertTrue(lastRequest(), lastRequest().matches("POST /echo\\|null\\|application/json.*\\|\\{\"k\":2}"));
        File up = new File(activity.getCacheDir(), "up.txt");
        Files.write(up.toPath(), "hello".getBytes());
        // Adding files turns the request into multipart. The recorded body must carry the file's
        // name and contents as well as the plain value a.
        ajax("m", "/echo", "\"method\":\"post\",\"data\":{\"values\":{\"a\":\"1\"},\"files\":{\"f\":\"" + up + "\"}}");
        assertTrue(lastRequest(), lastRequest().contains("multipart/form-data") && lastRequest().contains("filename=\"up.txt\"")
                && lastRequest().contains("hello") && lastRequest().contains("name=\"a\""));
        // PUT, DELETE and HEAD all carry the values in the query string, as a GET does.
        for (String m : new String[]{"put", "delete", "head"}) {
            assertTrue(ajax(m, "/echo", "\"method\":\"" + m + "\",\"data\":{\"values\":{\"a\":\"1\"}}").contains("\"status\":1"));
            assertEquals(m.toUpperCase() + " /echo?a=1", lastRequest().split("\\|")[0]);
        }
        // With report set, progress scripts come before the final one, and until() has kept them
        // in scripts.
        page("ajax", "{\"url\":\"" + base + "/file\",\"report\":true}", "p", "\"status\":1");
        assertTrue(scripts.toString(), scripts.toString().contains("\"progress\":"));
        js = page("ajax", "{\"url\":\"" + base + "/missing\"}", "e", "statusCode");
        assertTrue(js, js.contains("\"statusCode\":404"));
        // No wait is made on the callback here. Waiting until the server has recorded /slow makes
        // sure the cancel meets a call that is already in flight.
        TestApp.call(web, "", "ajax", "{\"url\":\"" + base + "/slow\",\"tag\":\"t1\"}", "s");
        until(() -> lastRequest().startsWith("GET /slow"));
        // The cancelled call answers on its own callback id, s, with a statusCode script that
        // mentions Canceled.
        js = page("cancelAjax", "{\"tag\":\"t1\"}", "s", "statusCode");
        assertTrue(js, js.contains("Canceled"));
    }

    @Test
    public void d2Download() {
        File file = new File(activity.getCacheDir(), "dl/a.bin");
        // The wait is for state 1, the finished download. With report set, state 0 progress
        // scripts come before it.
        String js = page("download", "{\"url\":\"" + base + "/file\",\"savePath\":\"" + file + "\",\"report\":true,\"allowUrlEncode\":false}", "d", "\"state\":1");
        assertTrue(js, js.contains("\"savePath\":\"" + file + "\""));
        assertEquals(65536, file.length());
        assertTrue(scripts.toString(), scripts.toString().contains("\"state\":0"));
        // The second download goes to a different file, a.bin2, so the finished file above is left
        // alone.
        TestApp.call(web, "", "download", "{\"url\":\"" + base + "/slow\",\"savePath\":\"" + file + "2\",\"allowUrlEncode\":false}", "c");
        until(() -> lastRequest().startsWith("GET /slow"));
        // cancelDownload finds the call by its url, and the download's own callback c then reports
        // state 2.
        page("cancelDownload", "{\"url\":\"" + base + "/slow\"}", "c", "\"state\":2");
    }

    @Test
    public void d3GetAddressReachesItsErrorCallback() {
        // The server plays no part here. The call must end in an error callback, which has null in
        // its second argument and mentions msg.
        String js = page("getAddress", "{\"latitude\":30.5,\"longitude\":114.3}", "a", "msg");
        assertTrue(js, js.startsWith("md.callback(\"a\",null,"));
    }

    @Test
    public void d4MdHttpUtil() {
        final List<String> got = new ArrayList<>();
        RequestListener listener = new RequestListener() {
            public void onSucess(Map<String, Object> result, String message) {
                got.add("ok " + message);
            }

            public void onError(Map<String, Object> result, String errorMsg) {
                got.add("error " + errorMsg);
            }

            public void onProgress(int total, int current) {
            }
        };
        MDRequest request = MDJsonUtil.fromJson("{\"url\":\"" + base + "/echo\",\"method\":\"post\",\"data\":{\"values\":{\"b\":\"2\"}}}", MDRequest.class);
        // The listener runs on the main looper, so until() has to run that looper's tasks before
        // got grows.
        MDHttpUtil.excuteRequest(activity, request, listener);
        until(() -> got.size() == 1);
        assertEquals("ok {\"ok\":1}", got.get(0));
        assertEquals("POST /echo|null|application/x-www-form-urlencoded|b=2", lastRequest());
        MDDownload down = new MDDownload();
        down.url = base + "/file";
        down.savePath = new File(activity.getCacheDir(), "d4/f.bin").getPath();
        MDHttpUtil.download(activity, down, listener);
        until(() -> got.size() == 2);
        // A finished download reports success with a null message, and the file holds all 64 KB.
        assertEquals("ok null", got.get(1));
        assertEquals(65536, new File(down.savePath).length());
    }

    /** D4: no method is a GET, delete and head keep theirs; a failed download is an error; no listener is allowed. */
    @Test
    public void d4MethodsFailedDownloadNoListener() {
        final List<String> got = new ArrayList<>();
        RequestListener listener = new RequestListener() {
            public void onSucess(Map<String, Object> result, String message) {
                got.add("ok");
            }

            public void onError(Map<String, Object> result, String errorMsg) {
                got.add("error");
            }

            public void onProgress(int total, int current) {
            }
        };
        for (String method : new String[]{null, "delete", "head"}) {
            MDRequest request = new MDRequest();
            request.url = base + "/m";
            request.method = method;
            MDHttpUtil.excuteRequest(activity, request, listener);
            // n is worked out before the wait so that the lambda captures a fixed target, one more
            // answer than there are now.
            int n = got.size() + 1;
            until(() -> got.size() == n);
        }
        MDDownload down = new MDDownload();
        down.url = base + "/file";
        down.savePath = new File(activity.getCacheDir(), "d4/n.bin").getPath();
        // With a null listener nothing calls back, so the wait watches the file size instead.
        MDHttpUtil.download(activity, down, null);
        until(() -> new File(down.savePath).length() == 65536);
        down.url = base + "/missing";
        MDHttpUtil.download(activity, down, null);
        // Only the download that has a listener adds to got, so the fourth entry must be the
        // /missing failure.
        MDHttpUtil.download(activity, down, listener);
        until(() -> got.size() == 4);
        // Draining the looper lets any late extra callback reach got before the whole list is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok, ok, ok, error]", got.toString());
        // The regex removes each record's header, type and body fields, which leaves "METHOD uri".
        // A null method is shown to go out as a GET.
        assertEquals("GET /m|DELETE /m|HEAD /m", String.join("|", requests.subList(0, 3)).replaceAll("\\|null\\|[^|]*\\|", ""));
    }

    @Test
    public void d5JsonConverterFactory() throws Exception {
        JsonConverterFactory factory = new JsonConverterFactory();
        // The response converter parses JSON text into the class it is given, here filling url and
        // timeout.
        MDRequest request = (MDRequest) factory.responseBodyConverter(MDRequest.class)
                .convert(ResponseBody.create(MediaType.parse("application/json"), "{\"url\":\"u\",\"timeout\":5}"));
        assertEquals("u", request.url);
        assertEquals(5, request.timeout);
        assertEquals("u", ((MDRequest) factory.convertFromString("{\"url\":\"u\"}", MDRequest.class)).url);
        assertEquals("u", factory.convertToMap(request).get("url"));
        // primitive and generic types keep their class
        assertEquals(5L, factory.convertFromString("5", long.class));
        // The generic return type of jsonToMap is borrowed to get a parameterized type that can be
        // passed to the converter.
        java.lang.reflect.Type hashMapOfStrings = MDJsonUtil.class.getMethod("jsonToMap", String.class).getGenericReturnType();
        java.util.HashMap<?, ?> map = (java.util.HashMap<?, ?>) factory.responseBodyConverter(hashMapOfStrings)
                .convert(ResponseBody.create(MediaType.parse("application/json"), "{\"a\":\"b\"}"));
        assertEquals("b", map.get("a"));
        assertTrue(factory.convertToString(request).contains("\"url\":\"u\""));
        @SuppressWarnings("unchecked")
        Converter<MDRequest, okhttp3.RequestBody> toBody = (Converter<MDRequest, okhttp3.RequestBody>) factory.requestBodyConverter(MDRequest.class);
        okio.Buffer buffer = new okio.Buffer();
        // Writing the request body into an okio buffer makes its JSON readable as text.
        toBody.convert(request).writeTo(buffer);
        assertTrue(buffer.readUtf8().contains("\"url\":\"u\""));
    }

    @Test
    public void d6QualityFromTransfers() {
        // reset() clears the singleton, so samples from earlier tests or earlier in this one do
        // not count.
        NetworkQualityMonitor.reset();
        final NetworkQuality[] told = new NetworkQuality[1];
        NetworkQualityMonitor.getInstance().setListener((quality, speed) -> told[0] = quality);
        final int[] done = new int[1];
        HttpCallback callback = new HttpCallback() {
            public void onSuccess(Map<String, Object> headers, String body) {
                done[0]++;
            }

            public void onFailure(int statusCode, String errorMessage) {
            }

            public void onProgress(long bytesRead, long total) {
            }
        };
        NetworkClient.getInstance().get(base + "/file", callback);
        // A single transfer leaves the quality at UNKNOWN.
        until(() -> done[0] == 1);
        assertEquals(NetworkQuality.UNKNOWN, NetworkQualityMonitor.getInstance().getQuality());
        NetworkClient.getInstance().get(base + "/file", callback);
        // The second transfer is the first to trigger the listener, here with EXCELLENT.
        until(() -> told[0] != null);
        assertEquals(NetworkQuality.EXCELLENT, told[0]);

        // changes queued behind other work are told with their own quality
        List<NetworkQuality> changes = Collections.synchronizedList(new ArrayList<>());
        NetworkQualityMonitor.reset();
        NetworkQualityMonitor monitor = NetworkQualityMonitor.getInstance();
        monitor.setListener((quality, speed) -> changes.add(quality));
        // The latch keeps the background executor busy, so the quality changes queue up behind it.
        CountDownLatch busy = new CountDownLatch(1);
        ThreadManager.getInstance().getExecutorProvider().getBackgroundExecutor().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        // Two samples of (20000, 2000) are followed by three of (100000, 1). Two changes are
        // expected, each reported with the quality it had when it was queued.
        for (int i = 0; i < 5; i++) monitor.recordSample(i < 2 ? 20000 : 100000, i < 2 ? 2000 : 1);
        // Releasing the latch lets the queued notifications run.
        busy.countDown();
        until(() -> changes.size() == 2);
        assertEquals("[POOR, EXCELLENT]", changes.toString());
    }

    @Test
    public void d7Cookies() {
        // A cookie stored as JSON under MDCookie, with shareCookie turned on, must reach
        // CookieManager as sid=42 when a page loads.
        PrefsStore.getInstance(activity).put("MDCookie", "{\"sid\":\"42\"}");
        MDConfigLoad.loadConfigInfo(activity).appSetting.shareCookie = true;
        web.loadUrl(base + "/page");
        assertTrue(CookieManager.getInstance().getCookie(base + "/page").contains("sid=42"));
        // cleanCookie has to clear both the browser cookie and the stored MDCookie entry.
        TestApp.call(web, "", "cleanCookie", "{}", null);
        assertNull(CookieManager.getInstance().getCookie(base + "/page"));
        assertNull(PrefsStore.getInstance(activity).get("MDCookie"));
    }

    @Test
    public void d8SelfSignedServer() throws Exception {
        File ks = new File(activity.getCacheDir(), "server.p12");
        // The JDK's keytool creates a self-signed RSA key pair in PKCS12 for CN 127.0.0.1. An exit
        // code of 0 shows that the keystore was written.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "s", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "secret", "-keypass", "secret").start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents that key, and the default trust and
        // randomness are used.
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        // The plain server is stopped before it is replaced, and serve() gives the HTTPS server
        // the same handler.
        server.stop(0);
        server = serve(https);
        base = "https://127.0.0.1:" + https.getAddress().getPort();
        // With no override, the untrusted certificate fails, and the answer reports statusCode 0.
        assertTrue(page("ajax", "{\"url\":\"" + base + "/echo\"}", "r", "statusCode").contains("\"statusCode\":0"));
        // ignore_cert lets this one request through.
        assertTrue(ajax("i", "/echo", "\"ignore_cert\":true").contains("\"status\":1"));
        // The global switch lets a request with no per-request flag through as well; stop()
        // switches it off again.
        SslConfig.getInstance().setIgnoreSSL(activity, true);
        assertTrue(ajax("c", "/echo", "\"method\":\"get\"").contains("\"status\":1"));
    }
}
