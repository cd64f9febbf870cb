/*
 * Turns an MDRequest into a NetworkClient call and relays the results to a RequestListener.
 * excuteRequest serializes the request with toString, and createRequestParam parses that JSON into
 * RequestParams (values, body, files, headers, certificates). Then request.method selects the
 * verb, and an HttpCallback adapter forwards success, failure and progress. download makes the
 * target's parent folder, encodes the URL and hands the file to NetworkClient with a similar
 * adapter. A malformed request JSON is printed and dropped, so the listener hears nothing in that
 * case.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import okhttp3.Request;
import com.pelronor.HttpCallback;
import com.pelronor.NetworkClient;
import com.pelronor.RequestParams;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class MDHttpUtil {

    private static Hashtable<String, Request> requests = new Hashtable<String, Request>();


    /**
     * Expects JSON shaped like
     * {"data":{"values":{...},"body":...,"files":{...}},"headers":{...},"certificate":{...}},
     * where every part is optional. Non-null values become strings, so
     * {"data":{"values":{"page":2}}} adds param page="2", and null values are passed on as null.
     */
    public static RequestParams createRequestParam(String requestParam, Context context) throws JSONException {

        RequestParams ps = new RequestParams();
        JSONObject jo = JSONObject.parseObject(requestParam);
        if (jo.containsKey("data")) {
            JSONObject d = jo.getJSONObject("data");
            if (d != null) {
                if (d.containsKey("values")) {
                    JSONObject vs = d.getJSONObject("values");
                    Set<String> keys = vs.keySet();
                    for (String key : keys) {
                        ps.addParam(key, vs.get(key) == null ? null : vs.get(key).toString());
                    }
                }

                if (d.containsKey("body")) {
                    // toString keeps a JSON object body as its JSON text.
                    String body = d.get("body").toString();
                    ps.setBody(body);
                }

                if (d.containsKey("files")) {
                    JSONObject vs = d.getJSONObject("files");

                    Set<String> keys = vs.keySet();

                    for (String key : keys) {
                        // A file entry is either one path or an array of paths. Each non-null path
                        // is mapped through MDModlueUtil.getRealFilePath and added under the same
                        // key, so an array of three paths calls addFile three times with that key.
                        // Null entries are skipped.
                        Object objValue = vs.get(key);
                        if (objValue instanceof JSONArray) {
                            JSONArray ja = (JSONArray) objValue;
                            int length = ja.size();
                            for (int i = 0; i < length; i++) {
                                if (ja.get(i) != null) {
                                    // 将资源路径替换为文件路径
                                    ps.addFile(key, MDModlueUtil.getRealFilePath(
                                            ja.get(i).toString(),
                                            context.getApplicationContext()));
                                } else {
                                    continue;
                                }
                            }
                        } else if (objValue == null) {
                            continue;
                        } else {
                            ps.addFile(key, MDModlueUtil.getRealFilePath(
                                    objValue.toString(),
                                    context.getApplicationContext()));
                        }
                    }
                }
            }
        }

        if (jo.containsKey("headers")) {
            JSONObject vs = jo.getJSONObject("headers");
            if (vs != null) {
                Set<String> keys = vs.keySet();
                for (String key : keys) {
                    Object objValue = vs.get(key);
                    ps.addHeader(key, objValue == null ? null : objValue.toString());
                }
            }
        }

        // 添加证书
        if (jo.containsKey("certificate")) {
            JSONObject vs = jo.getJSONObject("certificate");
            if (vs != null) {
                Set<String> keys = vs.keySet();
                for (String key : keys) {
                    Object objValue = vs.get(key);
                    ps.addCertificate(key, objValue == null ? null : objValue.toString());
                }
            }
        }

        return ps;
    }


    /**
     * Builds key=value pairs joined by &, in the map's iteration order. Keys are always UTF-8
     * encoded, values only when non-empty, and a null value leaves nothing after "=", so {q:"a b",
     * x:null} gives "q=a+b&x=", order aside.
     */
    public static String getUrlEncodedBody(Map<String, String> parms) {
        StringBuilder sb = new StringBuilder();
        boolean fs = true;
        for (String key : parms.keySet()) {
            if (!fs)
                sb.append("&");
            String value = parms.get(key) == null ? null : parms.get(key).toString();

            try {
                if (!MDTextUtil.isEmpty(value))
                    value = URLEncoder.encode(value, "utf-8");
                key = URLEncoder.encode(key, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            sb.append(key + "=" + (value == null ? "" : value));
            fs = false;
        }
        return sb.toString();
    }


    public static void excuteRequest(final Context context, final MDRequest request,final RequestListener listener) {

        try {

            if (MDTextUtil.isEmpty(request.url))
                return;

            // 当为实例方法时 ，对url进行编码
            if ("instance".equals(request.method)) {
                // Uri.encode keeps the listed characters and percent-encodes the rest, so "/a
                // b?x=1" becomes "/a%20b?x=1" while the query separators survive.
                request.url = Uri.encode(request.url, "/?:=&#@+$");
            }


            // The request's toString is parsed as the JSON that createRequestParam reads; a parse
            // failure lands in the catch below and nothing is sent.
            RequestParams ps = createRequestParam(request.toString(), context);

            HttpCallback callback = new HttpCallback() {


                @Override
                public void onSuccess(Map<String, Object> responseResult, String message) {
                    if (listener != null) {
                        listener.onSucess(responseResult, message);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (listener != null) {
                        // The error code is dropped here; the listener gets null and the message
                        // only.
                        listener.onError(null, errorMsg);
                    }
                }

                @Override
                public void onProgress(long downloadSize, long fileSize) {
                    // Updates with a total of 0 are dropped. The rest reach the listener only when
                    // request.report is set, total first and downloaded second, both narrowed to
                    // int.
                    if (fileSize == 0)
                        return;
                    if (request.report && listener != null) {
                        listener.onProgress((int) fileSize, (int) downloadSize);
                    }
                }

            };

            // 从参数类中获取所有参数map

            Map<String, String> values = ps == null ? null : ps.getParams();
            Map<String, String> files = ps == null ? null : ps.getFiles();
            Map<String, String> headers = ps == null ? null : ps.getHeaders();
            String body = ps == null ? null : ps.getBody();
            Map<String, String> certificates = ps == null ? null : ps.getCertificates();

            // Verbs match lower-case names exactly: an empty method means get, and any other
            // unmatched value sends no request and calls no listener. Only post receives the body,
            // with null passed in the third argument slot.
            if (MDTextUtil.isEmpty(request.method) || request.method.equals(MDConstants.METHOD_GET)) {
                NetworkClient.getInstance().get(request.url, headers, values, files, request.tag, request.timeout, request.cache, request.ignore_cert, callback);
            } else if (request.method.equals(MDConstants.METHOD_POST)) {
                NetworkClient.getInstance().post(request.url, headers, null, files, values, body, request.tag, request.timeout, request.cache, request.ignore_cert, callback);
            } else if (request.method.equals(MDConstants.METHOD_PUT)) {
                NetworkClient.getInstance().put(request.url, headers, values, files, request.tag, request.timeout, request.cache, request.ignore_cert, callback);
            } else if (request.method.equals(MDConstants.METHOD_DELETE)) {
                NetworkClient.getInstance().delete(request.url, headers, values, files, request.tag, request.timeout, request.cache, request.ignore_cert, callback);
            } else if (request.method.equals(MDConstants.METHOD_HEAD)) {
                NetworkClient.getInstance().head(request.url, headers, values, files, request.tag, request.timeout, request.cache, request.ignore_cert, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void cancelRequest(String url) {
        if (MDTextUtil.isEmpty(url))
            return;
    }


    public static void download(final Context context, MDDownload down, final RequestListener listener) {
        // A missing download object, url or save path returns without calling the listener.
        if (down == null)
            return;

        if (MDTextUtil.isEmpty(down.url))
            return;

        if (MDTextUtil.isEmpty(down.savePath))
            return;

        File saveFile = new File(down.savePath);
        File parentPath = saveFile.getParentFile();

        // The parent folder is created first so the client has a place to write the file.
        if (!parentPath.exists())
            parentPath.mkdirs();

        // url 编码
        down.url = Uri.encode(down.url, "/?:=&#@+$");


        NetworkClient.getInstance().download(down.url, saveFile, new HttpCallback() {

            @Override
            public void onSuccess(Map<String, Object> responseResult, String message) {
                if (listener != null) {
                    // Success passes null as the message, unlike excuteRequest, which forwards it.
                    listener.onSucess(responseResult, null);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // A toast is shown on every failure before the listener is told.
                Toast.makeText(context.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onError(null, errorMsg);
                }
            }

            @Override
            public void onProgress(long downloadSize, long fileSize) {
                // Unlike excuteRequest, progress is forwarded on every update, including a total
                // of 0, with no report flag.
                if (listener != null) {
                    listener.onProgress((int) fileSize, (int) downloadSize);
                }
            }
        });
    }
}
