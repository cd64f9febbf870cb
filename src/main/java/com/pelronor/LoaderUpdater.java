/*
 * Checks a remote JSON file for another build of this app, offers it in a dialog, then downloads,
 * verifies and installs the apk. It also fetches the list of splash images and hands it to
 * SplashDownloadUtil. The update path runs checkUpdate, then showUpdateDialog, then either
 * installs a cached apk whose MD5 matches or shows the progress dialog and downloads.
 * latestVersion, progressDialog and downloadUrl carry state across these steps, so
 * showProgressDialog and the MD5 check rely on checkUpdate having stored latestVersion first.
 * loadSplash does not use that state.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.entity.MDTestAppVersion;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

public class LoaderUpdater {
    /**
     * Parsed from the update response in checkUpdate; later read for forceUpdate and for the
     * expected MD5.
     */
    private MDTestAppVersion latestVersion;
    private Context context;
    /**
     * Created by showProgressDialog and dismissed by the download callbacks.
     */
    private ProgressDialog progressDialog;
    private String downloadUrl;//当前下载的地址
    private final String userUploadBaseUrl = "https://portal.example/file/cloud/User_Upload/";
    private final String appVersionPath = "AppVersion/Android/update.json";
    private String loaderVersionPath = "LoaderVersion/Android/update.json";
    private String serverHost="https://portal.example";
    private String splashListPath="/splash/getClientSplashList";

    /**
     * Joins the base, the user and app ids, and the version file path: userUuid "u" and appUuid
     * "a" give the base followed by u/a/AppVersion/Android/update.json.
     */
    public String buildVersionUrl(String userUuid, String appUuid) {
        return userUploadBaseUrl + userUuid + "/" + appUuid + "/" + appVersionPath;
    }

    private String apkFileName = "loader.apk";//默认的文件名称
    private String updateUrl = "https://portal.example/update/LOADER_UPDATE/Android/update.json";

    public String getUpdateUrl() {return updateUrl;}

    /**
     * Same layout as buildVersionUrl, with the ids read from the app's MDUserUUID and MDAppUUID
     * keys and with the loader path at the end.
     */
    public String getLoaderVersionUrl() {
        return userUploadBaseUrl
                +AppInfoUtil.getMdKey(context,"MDUserUUID") + "/"
                + AppInfoUtil.getMdKey(context,"MDAppUUID")+ "/"
                + loaderVersionPath;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public LoaderUpdater(Context context) {
        this.context = context;
    }
    /**
     * The overloads differ only in which defaults, updateUrl and apkFileName, they replace.
     */
    public LoaderUpdater(Context context,String updateUrl) {
        this.context = context;
        this.updateUrl=updateUrl;
    }
    public LoaderUpdater(Context context,String updateUrl,String apkFileName) {
        this.context = context;
        this.updateUrl=updateUrl;
        this.apkFileName=apkFileName;
    }

    /**
     * Fetches updateUrl and, if the body parses and its version differs from the installed one,
     * shows the dialog. An empty body or a failed request ends silently.
     */
    public void checkUpdate() {
        NetworkClient.getInstance().get(updateUrl, new HttpCallback() {
            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onSuccess(Map<String, Object> header, String response) {
                if (MDTextUtil.isEmpty(response)) return;
                latestVersion = MDJsonUtil.fromJson(response, MDTestAppVersion.class);
                // The application context is enough for the package lookup, while the dialog
                // itself needs the stored context.
                if (isNewVersion(context.getApplicationContext(), latestVersion)) {
                    showUpdateDialog(context, latestVersion);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }
    /**
     * Gets the splash list from requestUrl, or from serverHost plus splashListPath when requestUrl
     * is empty, sending the given headers. The parameter context is used for saving and clearing
     * the list; the stored context is used for downloading images.
     */
    public void loadSplash(String requestUrl, Map<String, String> headers, final Context context){

        String url= serverHost+ splashListPath;

        if (!MDTextUtil.isEmpty(requestUrl)) {
            url=requestUrl;
        }
        NetworkClient.getInstance().get(url, headers, null,null, new HttpCallback() {
            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onSuccess(Map<String, Object> header, String response) {
                ArrayList<SplashEntity> splashEntityList=new ArrayList<>();

                // A body that does not parse as a JSON object yields null and is ignored.
                JSONObject result = MDJsonUtil.parseStrToJSONObj(response);
                if (result == null) return;
                boolean success = result.getBoolean("success");
                String msg = result.getString("msg");
                // When success is false, msg is logged and the saved list stays unchanged.
                if (!success) {
                    MDModlueUtil.log("获取动态启动图失败：-----" + msg);
                    return;
                }
                JSONArray data = result.getJSONArray("data");

                // A non-empty data array replaces the saved list; a missing or empty one clears
                // it.
                if(data!=null && data.size()>0){
                    for(int i=0;i<=data.size()-1;i++){
                        SplashEntity entity;

                        entity = MDJsonUtil.fromJson(data.getJSONObject(i).toString(),
                                SplashEntity.class);
                        // Relative image paths get serverHost prepended, so "/img/a.png" becomes
                        // serverHost + "/img/a.png". Absolute http and https URLs stay as they
                        // are.
                        if(entity.getImage_url()!=null && (!entity.getImage_url().startsWith("http://") && !entity.getImage_url().startsWith("https://")))
                            entity.setImage_url(serverHost+entity.getImage_url());
                        splashEntityList.add(entity);
                    }
                    //保存启动图列表
                    SplashDownloadUtil.saveSplash(context,splashEntityList);

                    //下载最新的图片
                    if(splashEntityList!=null && splashEntityList.size()>0){
                        // The list is saved before the download so it is stored even if the images
                        // fail. It is saved again once the download reports its result.
                        try {
                            SplashDownloadUtil.downloadSplashImg(LoaderUpdater.this.context,splashEntityList,
                                    new SplashDownloadUtil.DownloadResultCallback() {
                                @Override
                                public void onResult(boolean isPushSuccess) {
                                    MDModlueUtil.log("启动图下载状态----"+isPushSuccess);
                                    SplashDownloadUtil.saveSplash(context,splashEntityList);
                                }
                            });
                        } catch (NoSuchAlgorithmException e) {
                            // The exception is only printed; the list saved above stays in place.
                            e.printStackTrace();
                        }
                    }

                }else{//没有启动图时清空
                    SplashDownloadUtil.clearSplash(context);
                }
                


            }

            @Override
            public void onFailure(int code, String msg) {
                MDModlueUtil.log("获取动态启动图失败：----" + "errorCode：--【" + code + "】-----errorMessage：【" + msg + "】");
            }
        });
    }

    private int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null)
            return packageInfo.versionCode;
        else return 0;
    }

    /**
     * Any text difference from the installed versionName counts as new. This is a string
     * comparison, not a numeric one, so "1.2" and "1.2.0" differ.
     */
    private boolean isNewVersion(Context context, MDTestAppVersion latestVersion) {
        return !latestVersion.version.equals(getVersionName(context));
    }

    /**
     * 签名校验
     */
    private boolean checkSignature(Context context) {
        String signMD5_ = AppInfoUtil.getSignMD5(context);
        String signMD5 = "782428040ea0439acaf1fe39ae7cbdfe";
        if (signMD5_.equals(signMD5)) {
            return true;
        }
        return false;

    }

    /**
     * Empty when the package lookup fails, which makes any server version look new.
     */
    private String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null)
            return packageInfo.versionName;
        else return "";
    }

    /**
     * A forced update has no cancel button and ignores the back key; touching outside never closes
     * the dialog.
     */
    private void showUpdateDialog(final Context context, final MDTestAppVersion version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("发现版本");

        builder.setMessage(version.msg);

        if (!version.forceUpdate) {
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
                // An empty downUrl only logs an info record through ExitState.report.
                if (!TextUtils.isEmpty(version.downUrl)) {


                    // Reuses a previously downloaded apk when its MD5 matches. Otherwise the
                    // progress dialog must exist before downloadApk runs, because its callbacks
                    // dismiss it.
                    if (!needsDownload(LoaderUpdater.this.context, version)) {
                        installApk(LoaderUpdater.this.context, getApkFile(LoaderUpdater.this.context));
                    } else {
                        showProgressDialog(LoaderUpdater.this.context);
                        downloadApk(LoaderUpdater.this.context, version.downUrl);
                    }
                } else {
                    /*下载地址为空时*/
                    ExitState.report("", 1, "版本更新,下载地址为空", 0);
                }

            }
        });


        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (version.forceUpdate) {
            dialog.setCancelable(false);
        }
        dialog.show();

    }

    /**
     * @return  true - 需要重新下载
     */
    private boolean needsDownload(Context context, MDTestAppVersion latestVersion) {
        // Reuse needs both hashes. The local MD5 is 32 lowercase hex digits and must end with the
        // server md5, so a full match or a matching suffix counts, and letter case matters. Any
        // other existing file is deleted before returning true, and with an empty server md5 a
        // cached file is never reused.
        File apk = getApkFile(context);
        if (apk.exists()) {
            String apkMd5 = computeMd5(apk);
            //安装包存在，md5一样表示不需要重新下载。
            if (!TextUtils.isEmpty(apkMd5) && !TextUtils.isEmpty(latestVersion.md5)
                    && apkMd5.endsWith(latestVersion.md5)) {
                return false;

            } else {
                apk.delete();

                return true;
            }
        } else {
            return true;
        }
    }

    private void downloadApk(final Context context, String url) {

        final File file = getApkFile(context);
        // Stored so the progress dialog's cancel button can cancel this request by its URL.
        downloadUrl = url;//保存当前下载地址
        NetworkClient.getInstance().download(url, file, new HttpCallback() {
            @Override
            public void onProgress(long current, long total) {
                if (progressDialog != null) {
                    // Multiplying before dividing keeps the percentage: 512 of 2048 bytes gives
                    // 51200 / 2048 = 25, while 512 / 2048 * 100 would be 0 in integer arithmetic.
                    // This matches the progress dialog's default maximum of 100.
                    int progress = (int) (current * 100 / total);
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void onSuccess(Map<String, Object> header, String response) {
                progressDialog.dismiss();
                // Verification runs only when a server md5 is known; a mismatch deletes the file
                // and shows an error instead of installing.
                if (latestVersion != null && !TextUtils.isEmpty(latestVersion.md5)) {
                    String apkMd5 = computeMd5(file);
                    //下载完成后校验md5，不一致时不安装。
                    if (TextUtils.isEmpty(apkMd5) || !apkMd5.endsWith(latestVersion.md5)) {
                        file.delete();
                        Toast.makeText(LoaderUpdater.this.context.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                installApk(context, file);
            }

            @Override
            public void onFailure(int code, String msg) {
                progressDialog.dismiss();
                Toast.makeText(LoaderUpdater.this.context.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
            }



        });
    }

    /**
     * The apk always lives at apkFileName in MDFileUtil's apk directory, so a new download
     * replaces the previous file.
     */
    private File getApkFile(Context context) {

        File apkDir = MDFileUtil.getApkBaseFile(context);

        return new File(apkDir, apkFileName);
    }

    /**
     * Builds the same intent as AppManager.installApk: a FileProvider content URI with a read
     * grant from Android 7.0, and a file URI before that.
     */
    private void installApk(Context context, File apkFile) {
        Intent installIntent = new Intent();
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        context.startActivity(installIntent);
    }

    private void showProgressDialog(final Context context) {
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setCanceledOnTouchOutside(false);


        // Needs latestVersion to be set, so this point is reached only after checkUpdate has
        // parsed a response. A forced update gets no button to stop the download.
        if (!latestVersion.forceUpdate) {

            // The cancel action sits in the positive button slot; it closes the dialog and cancels
            // the request recorded in downloadUrl.
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        NetworkClient.getInstance().cancel(downloadUrl);//取消当前下载的任务
                    }
                }
            });
        }

        progressDialog.show();

    }

    /**
     * Returns null instead of throwing when the app's own package cannot be found.
     */
    private PackageInfo getPackageInfo(Context context) {
        try {

            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        return null;
    }

    private String computeMd5(File updateFile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(updateFile);
            FileChannel ch = fis.getChannel();
            // Maps the whole file read-only and digests it in one update, without copying it into
            // a heap array.
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, updateFile.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            BigInteger bi = new BigInteger(1, md5.digest());

            // BigInteger drops leading zeros, so %032x pads the result back to 32 digits; a digest
            // starting with byte 0x0f would otherwise print as 31 digits starting with f.
            return String.format("%032x", bi);
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable file, makes the method return null,
            // which the callers treat as a mismatch.
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
