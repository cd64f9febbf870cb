/*
 * Sends HTTP requests through OkHttp and delivers success, failure and progress to an HttpCallback
 * on the main thread. Every public method goes through request or download. Those build a Request
 * with build (query parameters, headers, tag, cache policy), choose a client with clientFor, and
 * pass both to execute. execute enqueues the call, streams the body into memory or a file while
 * posting progress, records a throughput sample and posts the result. Clients derived through
 * newBuilder share the base client's dispatcher, so cancel by tag also reaches calls made with
 * custom timeouts or certificate settings.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络请求（OkHttp）：一个客户端，回调在主线程中执行。
 * 请求按 tag 取消；忽略证书（ignoreCert 或 SslConfig 的 isIgnoreSSL）时信任任何服务端证书。
 */
public class NetworkClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    /**
     * Accepts any certificate chain. In this class it is used only inside clientFor, when trusting
     * all certificates is requested.
     */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * Accepts every hostname. clientFor installs it together with TRUST_ALL.
     */
    private static final HostnameVerifier TRUST_ALL_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private static NetworkClient instance;

    /**
     * Base client with OkHttp defaults. clientFor derives its variants from it and leaves it
     * unchanged.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp calls back on its own threads, so every callback is posted through this main-looper
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the single instance lazily on the first call.
     */
    public static NetworkClient getInstance() {
        if (instance == null) {
            synchronized (NetworkClient.class) {
                if (instance == null) {
                    instance = new NetworkClient();
                }
            }
        }
        return instance;
    }

    public void get(String url, HttpCallback callback) {
        get(url, null, null, null, callback);
    }

    /**
     * The url itself is the tag, so cancel(url) stops this request. There is no timeout override,
     * cache is off and certificates are checked.
     */
    public void get(String url, Map<String, String> headers, Map<String, String> query, Map<String, String> files, HttpCallback callback) {
        get(url, headers, query, files, url, 0, false, false, callback);
    }

    /**
     * GET 请求，参数放在url中；GET 没有请求体，不发送文件
     */
    public void get(String url, Map<String, String> headers, Map<String, String> query, Map<String, String> files,
                    String tag, long timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        request("GET", url, headers, query, null, tag, timeout, cache, ignoreCert, callback);
    }

    /**
     * HEAD 请求，参数放在url中；HEAD 没有请求体，不发送文件
     */
    public void head(String url, Map<String, String> headers, Map<String, String> query, Map<String, String> files,
                     String tag, long timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        request("HEAD", url, headers, query, null, tag, timeout, cache, ignoreCert, callback);
    }

    /**
     * PUT 请求，参数放在url中，有文件时以multipart发送
     */
    public void put(String url, Map<String, String> headers, Map<String, String> query, Map<String, String> files,
                    String tag, long timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        // OkHttp requires a body for PUT, so an empty one is sent when there are no files. query
        // always stays in the url.
        RequestBody body = isEmpty(files) ? RequestBody.create(null, new byte[0]) : multipart(null, files);
        request("PUT", url, headers, query, body, tag, timeout, cache, ignoreCert, callback);
    }

    /**
     * DELETE 请求，参数放在url中，有文件时以multipart发送
     */
    public void delete(String url, Map<String, String> headers, Map<String, String> query, Map<String, String> files,
                       String tag, long timeout, boolean cache, boolean ignoreCert, HttpCallback callback) {
        // DELETE may have no body, so null is passed when there are no files.
        RequestBody body = isEmpty(files) ? null : multipart(null, files);
        request("DELETE", url, headers, query, body, tag, timeout, cache, ignoreCert, callback);
    }

    /**
     * POST 请求，参数（form，为空时 query）只发送一次：有文件时与文件一起以multipart发送，
     * 有 jsonBody 时请求体为 jsonBody、参数放在url中，否则以表单发送
     */
    public void post(String url, Map<String, String> headers, Map<String, String> query, Map<String, String> files,
                     Map<String, String> form, String jsonBody, String tag, long timeout, boolean cache,
                     boolean ignoreCert, HttpCallback callback) {
        // form takes precedence whenever it is non-null, even when it is empty; query is then
        // ignored. Example: form {a=1} with query {b=2} sends only a=1.
        Map<String, String> params = form != null ? form : query;
        if (!isEmpty(files)) {
            // With files, params go as multipart form parts and nothing is added to the url.
            request("POST", url, headers, null, multipart(params, files), tag, timeout, cache, ignoreCert, callback);
        } else if (!MDTextUtil.isEmpty(jsonBody)) {
            // With jsonBody, params become url query parameters, because the body holds the JSON.
            request("POST", url, headers, params, RequestBody.create(JSON, jsonBody), tag, timeout, cache, ignoreCert, callback);
        } else {
            // Otherwise params go as a url-encoded form. A null map gives an empty form body.
            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.add(entry.getKey(), valueOf(entry.getValue()));
                }
            }
            request("POST", url, headers, null, builder.build(), tag, timeout, cache, ignoreCert, callback);
        }
    }

    public void download(String url, File file, HttpCallback callback) {
        // The tag defaults to the url, so cancel(url) stops the download.
        download(url, file.getParent(), file.getName(), url, callback);
    }

    /**
     * 下载到 dir 下的 fileName，边读边写并报告进度；成功时 body 为文件路径
     */
    public void download(String url, String dir, String fileName, String tag, HttpCallback callback) {
        File file = new File(dir, fileName);
        // The result of mkdirs is not checked. If it fails, the error surfaces later as an
        // IOException when the file is opened, and reaches onFailure.
        file.getParentFile().mkdirs();
        // No headers, query or body are sent, and cache is off. clientFor(0, false) still applies
        // the global SslConfig switch.
        Request request = build("GET", url, null, null, null, tag, false, callback);
        if (request == null) {
            return;
        }
        execute(clientFor(0, false), request, callback, file);
    }

    /**
     * 取消 tag 对应的请求（排队的和进行中的）
     */
    public void cancel(String tag) {
        // Queued and running calls are separate lists, so both are searched and a call is
        // cancelled in either state. tag must not be null here. A cancelled call reports through
        // its callback's onFailure.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private void request(String method, String url, Map<String, String> headers, Map<String, String> query,
                         RequestBody body, String tag, long timeout, boolean cache, boolean ignoreCert,
                         HttpCallback callback) {
        Request request = build(method, url, headers, query, body, tag, cache, callback);
        if (request == null) {
            return;
        }
        execute(clientFor(timeout, ignoreCert), request, callback, null);
    }

    /**
     * 生成请求；url 无效时回调 onFailure 并返回 null
     */
    private Request build(String method, String url, Map<String, String> headers, Map<String, String> query,
                          RequestBody body, String tag, boolean cache, HttpCallback callback) {
        try {
            // HttpUrl.get throws IllegalArgumentException for a malformed or non-http(s) url.
            // method() throws the same when the body does not fit the method. Both land in the
            // catch below.
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            if (query != null) {
                for (Map.Entry<String, String> entry : query.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            Request.Builder builder = new Request.Builder().url(urlBuilder.build()).method(method, body).tag(tag);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // header replaces any earlier value of the same name. Header names or values
                    // with invalid characters also end in the catch below.
                    builder.header(entry.getKey(), valueOf(entry.getValue()));
                }
            }
            if (!cache) {
                // FORCE_NETWORK bypasses any response cache. When cache is true, OkHttp's normal
                // cache rules apply.
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            }
            return builder.build();
        } catch (IllegalArgumentException e) {
            // Reported with code 0, as for connection errors. The null return stops the caller
            // from executing.
            postFailure(callback, 0, e.getMessage());
            return null;
        }
    }

    private OkHttpClient clientFor(long timeout, boolean ignoreCert) {
        // The global SslConfig switch applies on top of the per-request flag.
        boolean trustAll = ignoreCert || SslConfig.getInstance().isIgnoreSSL();
        // In the common case the shared client is returned unchanged, so no builder is made per
        // request.
        if (timeout <= 0 && !trustAll) {
            return client;
        }
        OkHttpClient.Builder builder = client.newBuilder();
        if (timeout > 0) {
            // One value sets the connect, read and write timeouts. Example: 5000 gives 5 seconds
            // to each.
            builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        if (trustAll) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // null key managers and a null random source take the platform defaults. OkHttp
                // receives the same trust manager next to the socket factory.
                context.init(null, new TrustManager[]{TRUST_ALL}, null);
                builder.sslSocketFactory(context.getSocketFactory(), TRUST_ALL).hostnameVerifier(TRUST_ALL_HOSTS);
            } catch (GeneralSecurityException e) {
                // Rethrown unchecked on the calling thread; it is not reported through the
                // callback.
                throw new IllegalStateException(e);
            }
        }
        return builder.build();
    }

    /**
     * 执行请求：响应内容写入文件（file 为 null 时读成字符串）并报告进度，完成后记录网络质量采样，结果回调到主线程
     */
    private void execute(OkHttpClient okHttpClient, Request request, final HttpCallback callback, final File file) {
        // Timing starts before enqueue, so the sample covers queueing and connection setup as well
        // as the transfer.
        final long start = SystemClock.elapsedRealtime();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(callback, 0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body, which releases the connection, on every
                // path, the early return included.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx response reports its status code with the body text as the
                        // message, and no quality sample is recorded.
                        postFailure(callback, response.code(), body.string());
                        return;
                    }
                    // contentLength is -1 when the length is unknown, for example with chunked
                    // responses. Progress is then never posted.
                    final long total = body.contentLength();
                    long read = 0;
                    String result;
                    try (InputStream in = body.byteStream(); OutputStream out = file == null ? new ByteArrayOutputStream() : new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            read += len;
                            if (total > 0) {
                                // Posts at least one main-thread message per buffer read. Example:
                                // a 102400-byte body of known length needs at least 13 reads of up
                                // to 8192 bytes. The last progress call has read equal to total.
                                postProgress(callback, read, total);
                            }
                        }
                        out.flush();
                        // In memory mode the bytes are decoded as UTF-8 whatever charset the
                        // response declares. In file mode the result is the absolute path.
                        result = file == null ? ((ByteArrayOutputStream) out).toString("UTF-8") : file.getAbsolutePath();
                    }
                    // The sample pairs the byte count with the milliseconds measured since before
                    // enqueue.
                    NetworkQualityMonitor.getInstance().recordSample(read, SystemClock.elapsedRealtime() - start);
                    postSuccess(callback, response.headers(), result);
                } catch (IOException e) {
                    // Errors while reading or writing the body report the response's status code.
                    // Connection failures report 0 instead.
                    postFailure(callback, response.code(), e.getMessage());
                }
            }
        });
    }

    private void postSuccess(final HttpCallback callback, Headers headers, final String body) {
        final Map<String, Object> map = new HashMap<>();
        // When a header name repeats, only its last value is kept, because Headers.get returns the
        // last one.
        for (String name : headers.names()) {
            map.put(name, headers.get(name));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(map, body);
            }
        });
    }

    private void postFailure(final HttpCallback callback, final int code, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, msg);
            }
        });
    }

    private void postProgress(final HttpCallback callback, final long read, final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(read, total);
            }
        });
    }

    private static RequestBody multipart(Map<String, String> params, Map<String, String> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), valueOf(entry.getValue()));
            }
        }
        // Each path is sent as an octet-stream part under its key, using the file's own name. The
        // file is read only when the request is written, so a missing file fails then and reaches
        // onFailure.
        for (Map.Entry<String, String> entry : files.entrySet()) {
            File file = new File(entry.getValue());
            builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(STREAM, file));
        }
        return builder.build();
    }

    private static boolean isEmpty(Map<String, String> map) {
        return map == null || map.isEmpty();
    }

    private static String valueOf(String value) {
        // Turns null values into empty strings for the form, multipart and header builders.
        return value == null ? "" : value;
    }
}
