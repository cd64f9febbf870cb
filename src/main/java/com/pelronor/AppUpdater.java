/*
 * Checks a server version against the installed version name and, when the user accepts, installs
 * a cached APK or downloads and then installs one. showUpdateDialog stores the MDAppVersion that
 * showProgressDialog and the download callback read later, so it must run before either of them.
 * needsDownload decides between the two paths by comparing the cached file's MD5 with the expected
 * digest. downloadApk records its URL so the progress dialog's button can cancel that same
 * transfer, and it verifies the finished file again before installApk opens the system installer.
 */
package com.pelronor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.entity.MDAppVersion;
import com.pelronor.hybird.md.engine.util.MDFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Map;

public class AppUpdater {
    private final String prodBaseUrl = "https://updates.example:9081/update/";
    private final String devBaseUrl = "http://192.168.28.199:3000/update/";
    private final String prodMirrorUrl = "https://updates.example:9081/update/";
    private final String devMirrorUrl = "http://192.168.31.32:3000/update/";
    private final String androidPathQuery = "android?version=";
    private final String statusPathQuery = "status?type=0&version=";
    private String appKey = "";
    /**
     * Static, so every instance shares it; it keeps the text after the first underscore of the
     * last key that contained one.
     */
    private static String appId = "";
    private Context appContext;
    private MDAppVersion appVersion;
    private String apkFileName = "realse.apk";
    private String downloadUrl;
    private ProgressDialog progressDialog;
    private Map<String, String> headers;

    public AppUpdater(Context context) {
        this.appContext =context;
    }

    public AppUpdater(Context context, String appKey) {
        this.appContext =context;
        this.appKey = appKey;
    }

    public AppUpdater(Context context, String appKey, String apkFileName) {
        this.appContext =context;
        this.appKey = appKey;
        this.apkFileName = apkFileName;
    }

    /**
     * Builds prodBaseUrl + appId + "/" + the status query + version; a key without an underscore
     * leaves appId as before, so the result can reuse an earlier id.
     */
    public String buildStatusUrl(String key,String version){
        String url = "";
        if(key.contains("_")){
            appId = key.substring(key.indexOf("_")+1);
        }
        url = prodBaseUrl +appId+"/"+statusPathQuery +version;

        return url;
    }

    /**
     * Key "ab_12" with version "2.0" sets appId to "12" and gives prodBaseUrl +
     * "12/android?version=2.0".
     */
    public String buildAndroidUrl(String key,String version){
        String url = "";

        if(key.contains("_")){
            appId = key.substring(key.indexOf("_")+1);
        }

        url = prodBaseUrl +appId+"/"+androidPathQuery +version;

        return url;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Does nothing when RequestManager.delegate is null; otherwise the delegate receives the
     * callback, appKey and headers.
     */
    public void checkForUpdate(final UpdateCallback callback) {
        if(RequestManager.delegate!=null){
            RequestManager.delegate.checkUpdate(callback,true,appKey,headers);
        }
    }

    /**
     * Any difference between the strings counts as an update, including an older server version.
     * If package info was unavailable, the old version is "" and any non-empty server version
     * differs.
     */
    boolean isUpdateAvailable(Context context, MDAppVersion appVersion) {
        String newVersion = appVersion.data.version;
        String oldVersion = getVersionName(context);
        return !newVersion.equals(oldVersion);
    }

    private String getVersionName(Context context) {
        String versionName = "";
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    /**
     * A forced update shows no negative button and makes the dialog ignore back presses. An
     * outside touch never dismisses it in either case.
     */
    void showUpdateDialog(final Context context,final MDAppVersion appVersion) {
        this.appVersion = appVersion;
        AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("发现新版本");
        builder.setMessage(appVersion.data.message);
        if(!appVersion.data.isForce){
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(TextUtils.isEmpty(appVersion.data.customUrl)){
                    // appId itself is passed as the key, so it is re-split only if it still
                    // contains an underscore; the built URL is stored back into customUrl for
                    // downloadApk.
                    appVersion.data.customUrl = buildAndroidUrl(appId,appVersion.data.version);
                    if(!needsDownload(appContext,appVersion)){
                        installApk(appContext,getApkFile(appContext));
                    }else {
                        showProgressDialog(appContext);
                        downloadApk(appContext,appVersion.data.customUrl);
                    }

                }else {
                    if(!needsDownload(appContext,appVersion)){
                        installApk(appContext,getApkFile(appContext));
                    }else {
                        showProgressDialog(appContext);
                        downloadApk(appContext,appVersion.data.customUrl);
                    }
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if(appVersion.data.isForce){
            dialog.setCancelable(false);
        }
        dialog.show();
    }


    /**
     * A cached file whose digest mismatches is deleted so the download writes a fresh file. A null
     * digest from computeMd5 also counts as a mismatch and deletes the file.
     */
    private boolean needsDownload(Context context, MDAppVersion appVersion) {
        File file = getApkFile(context);
        if (file.exists()) {
            String md5 = computeMd5(file);
            // the hex digest may lack leading zeros, so the digests are compared as numbers
            if(md5Matches(md5, appVersion.data.md5)){
                return false;
            }else {
                file.delete();
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * The cached and downloaded APK share this one path, which is why needsDownload can reuse an
     * earlier download.
     */
    private File getApkFile(Context context) {
        return new File(MDFileUtil.getApkBaseFile(context), apkFileName);
    }

    private void downloadApk(final Context context, String url) {
        // Kept for the progress dialog's cancel button, which cancels the transfer by URL.
        this.downloadUrl = url;
        final File apkFile = getApkFile(context);
        NetworkClient.getInstance().download(url, apkFile, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> header, String response) {
                progressDialog.dismiss();
                // The digest is checked only when the server supplied one; otherwise any
                // downloaded file is installed.
                String expectedMd5 = (appVersion != null && appVersion.data != null) ? appVersion.data.md5 : null;
                if (!TextUtils.isEmpty(expectedMd5) && !md5Matches(computeMd5(apkFile), expectedMd5)) {
                    apkFile.delete();
                    Toast.makeText(appContext.getApplicationContext(),"下载出错",Toast.LENGTH_LONG).show();
                    return;
                }
                installApk(context, apkFile);
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                progressDialog.dismiss();
                Toast.makeText(appContext.getApplicationContext(),"下载出错",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProgress(long current, long total) {
                if (progressDialog != null) {
                    // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                    // 51200 / 2048 = 25.
                    int progress = (int) (current * 100 / total);
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    private void installApk(Context context, File apkFile) {
        Intent intent = new Intent();
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
            intent.setDataAndType(apkUri,"application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    private void showProgressDialog(final Context context) {
        progressDialog = new ProgressDialog(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // Reads appVersion, so showUpdateDialog must have run first. Forced updates get no cancel
        // button, and back presses are ignored either way.
        if(!appVersion.data.isForce){
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,"取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    NetworkClient.getInstance().cancel(downloadUrl);
                }
            });
        }
        progressDialog.show();
    }

    /**
     * Returns null if the package manager cannot find the app's own package name; getVersionName
     * then uses "".
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Parsing as base-16 numbers also ignores letter case and surrounding spaces: "0a1F" and "a1f"
     * both give 2591. Empty or non-hex input yields false rather than an exception.
     */
    private boolean md5Matches(String md5, String expected) {
        if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(expected)) {
            return false;
        }
        try {
            return new BigInteger(md5.trim(), 16).equals(new BigInteger(expected.trim(), 16));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String computeMd5(File file){
        FileInputStream fis = null;// 输入流
        try {
            fis = new FileInputStream(file);
            FileChannel fileChannel = fis.getChannel();
            // Maps the whole file read-only and digests it in one update call.
            MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(mappedByteBuffer);
            // The positive sign argument keeps the hex text free of a minus sign, but leading zero
            // bytes are dropped. Any exception makes the method return null after the stream is
            // closed.
            return new BigInteger(1, mDigest.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
