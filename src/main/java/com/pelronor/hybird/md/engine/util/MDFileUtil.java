/*
 * Resolves the directories the engine stores files in and creates them on demand. At class load,
 * static fields take the internal files dir, a base storage dir chosen by getBasePath and two
 * widget paths, so MDApplication.getContext() must already return a context before the class is
 * first touched. Most get*BaseFile methods return that same base dir, and some add a subfolder
 * (photoImg, photoImgCom, video, apk, exp) made with mkdirs on each call. getStorageFile picks
 * external storage by target version and mount state, and the delete methods clear the photo
 * folders.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.File;

public class MDFileUtil {
    // appDataPath 须先于 appSdcardPath 初始化，getBasePath 可能会用到它
    private static final String appDataPath = MDApplication.getContext().getFilesDir().getPath();
    /**
     * If this ran first, getBasePath could reach getAppInstalPath while appDataPath is still null,
     * and new File(null) throws a NullPointerException during class init.
     */
    private static final String appSdcardPath = getBasePath(MDApplication.getContext()).getPath();
    /**
     * Both string paths end in a slash so a file name can be appended directly; the File-returning
     * overloads carry no trailing slash.
     */
    private static final String appDataWidgetPath = appDataPath + "/widget/";
    private static final String appLoaderWidgetPath = getAppLoaderWidgetPath(MDApplication.getContext()).getPath() + "/";

    public static final String DEFAULT_CACHE_DIR = "volley";
    public static final String APKNAME = "local.apk";
    private static final String EXCEPTION_PATH = "exp";

    /**
     * 根据目标版本与存储卡状态确定应用的基础存储目录
     */
    private static File getBasePath(Context context) {
        File appCacheDir = null;
        // When isTargetOverOrThirty is true, the app-specific external dir is used as it is;
        // otherwise a folder named after the package is made under the storage root. In both cases
        // an unmounted card falls back to the internal files dir.
        if (AppInfoUtil.isTargetOverOrThirty(context)) {
            if (isSdcardEnable()) {
                appCacheDir = getStorageFile();
                if (!appCacheDir.exists()) {
                    appCacheDir.mkdirs();
                }

            } else {
                appCacheDir = getAppInstalPath(context);

            }
        } else {
            if (isSdcardEnable()) {
                appCacheDir = getStorageFile();
                appCacheDir = new File(appCacheDir, context.getPackageName());
                if (!appCacheDir.exists()) {
                    appCacheDir.mkdirs();
                }

            } else {
                appCacheDir = getAppInstalPath(context);

            }
        }
        return appCacheDir;
    }

    public static String getAppSdcardPath() {
        return appSdcardPath;
    }


    public static File getDBBaseFile(Context context) {
        // 数据库路径
        return new File(getAppSdcardPath());

    }

    /**
     * url下载缓存的路径
     */
    public static File getDataCachePathBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    /**
     * file是图片，压缩后存储文件位置
     */
    public static File getCompressPicBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    /**
     * 相机中产生的图片缓存文件位置
     */
    public static File getPhotoCompressBaseFile(Context context) {
        File picBaseFile = null;
        File baseFile = new File(getAppSdcardPath());
        if (baseFile != null) {
            picBaseFile = new File(baseFile, "photoImgCom");
            if (!picBaseFile.exists()) {
                picBaseFile.mkdirs();
            }
        }
        return picBaseFile;
    }

    /**
     * file是图片，传递过来的原始未处理的文件位置·
     */
    public static File getPicBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    /**
     * file是图片，相机原始生产的文件位置·
     */
    public static File getPhotoBaseFile(Context context) {
        File picBaseFile = null;
        File baseFile = new File(getAppSdcardPath());
        if (baseFile != null) {
            picBaseFile = new File(baseFile, "photoImg");
            if (!picBaseFile.exists()) {
                picBaseFile.mkdirs();
            }
        }
        return picBaseFile;
    }

    /**
     * file是视频，视频文件位置
     */
    public static File getVideoBaseFile(Context context) {
        File videoBaseFile = null;
        File baseFile = new File(getAppSdcardPath());
        if (baseFile != null) {
            videoBaseFile = new File(baseFile, "video");
            if (!videoBaseFile.exists()) {
                videoBaseFile.mkdirs();
            }
        }
        return videoBaseFile;
    }

    public static File getDownBaseFile(Context context) {
        return new File(getAppSdcardPath());


    }

    public static File getApkBaseFile(Context context) {
        File apkBaseFile = null;
        File baseFile = new File(getAppSdcardPath());
        if (baseFile != null) {
            apkBaseFile = new File(baseFile, "apk");
            if (!apkBaseFile.exists()) {
                apkBaseFile.mkdirs();
            }
        }
        return apkBaseFile;
    }

    public static File getSplashPath(Context context) {
        return new File(appDataPath, "/splashimg");
    }

    /**
     * Returns getExternalFilesDir("") when isTargetOverOrThirty is true. Otherwise it returns the
     * external storage root if mounted, then /mnt/sdcard2 if that path exists, else null, so
     * callers must handle null.
     */
    public static File getStorageFile() {
        if (AppInfoUtil.isTargetOverOrThirty(MDApplication.getContext())) {
            return MDApplication.getContext().getExternalFilesDir(
                    "");
        } else {
            if (isSdcardEnable()) {
                return Environment.getExternalStorageDirectory();
            } else if (new File("/mnt/sdcard2").exists()) {
                return new File("/mnt/sdcard2");
            } else {
                return null;
            }
        }

    }


    public static File getAppLoaderWidgetPath(Context context) {

        File file;
        File appCacheDir = getStorageFile();
        // With older targets the result is <root>/<package>/widget. With newer ones the
        // app-specific dir already belongs to the package, so only /widget is added. The folder is
        // created if missing.
        String widgetSubPath = context.getPackageName() + "/widget";

        if (AppInfoUtil.isTargetOverOrThirty(context)) {
            widgetSubPath = "/widget";
        }
        file = new File(appCacheDir, widgetSubPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getAppLoaderWidgetPath() {
        return appLoaderWidgetPath;

    }

    /**
     * Always under the internal files dir, whatever the external storage state, like
     * getSplashPath.
     */
    public static File getRealseWidgetPath(Context context) {
        return new File(appDataPath, "/widget");
    }

    public static String getRealseWidgetPath() {
        return appDataWidgetPath;
    }


    public static boolean isSdcardEnable() {
        boolean isSdcardEnable = false;
        String status = Environment.getExternalStorageState();
        // Only a read-write mount counts; a read-only mount reports false.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            isSdcardEnable = true;
        }
        return isSdcardEnable;
    }


    public static File getAppInstalPath(Context context) {
        return new File(appDataPath);
    }


    public static float getAvailableSpace() {
        if (getStorageFile() == null) return 0;
        String path = getStorageFile().getPath(); //获得sd卡//或文件夹//路径
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize(); //获得block//大小
        long availableBlocks = stat.getAvailableBlocks(); //获得可用的block数量
        // Whole megabytes: 262144 available blocks of 4096 bytes give 1073741824 bytes, and
        // dividing by 1024 twice gives 1024. The long division drops any fraction before the float
        // is returned.
        return (availableBlocks * blockSize / 1024) / 1024;// 返回mb为单位
    }

    /**
     * 删除原图
     */
    public static void deleteImages(Context context) {
        File specificFileDir = MDFileUtil.getPhotoBaseFile(context);
        // list() returns null when the folder is missing or unreadable, and then nothing is
        // deleted. Only direct entries are removed, and a non-empty subfolder stays because
        // File.delete fails on it.
        String[] filesName = specificFileDir.list();
        if (filesName == null) return;
        for (String fileName : filesName) {
            File file = new File(specificFileDir, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Removes one file by name from the photoImg folder; a missing file is ignored.
     */
    public static void deleteImage(String fileName, Context context) {
        File specificFileDir = MDFileUtil.getPhotoBaseFile(context);
        File file = new File(specificFileDir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 删除压缩图
     */
    public static void deleteCompressImages(Context context) {
        // Same as deleteImages, but for the photoImgCom folder.
        File specificFileDir = MDFileUtil.getPhotoCompressBaseFile(context);
        String[] filesName = specificFileDir.list();
        if (filesName == null) return;
        for (String fileName : filesName) {
            File file = new File(specificFileDir, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 异常存储路径
     */
    public static File getExceptionFile(Context context) {
        File exceptionBaseFile = null;
        File baseFile = new File(getAppSdcardPath());
        if (baseFile != null) {
            exceptionBaseFile = new File(baseFile, EXCEPTION_PATH);
            if (!exceptionBaseFile.exists()) {
                exceptionBaseFile.mkdirs();
            }
        }
        return exceptionBaseFile;
    }
}
