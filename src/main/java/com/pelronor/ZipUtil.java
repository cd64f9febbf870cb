/*
 * Installs web content into the release widget directory, either by copying the bundled asset tree
 * or by extracting a zip file. Both routes write through copy, which creates parent folders and
 * streams the data in 8 KB chunks. Failures are logged and reported as false instead of being
 * thrown.
 */
package com.pelronor;

import android.app.Activity;
import android.content.res.AssetManager;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 安装 widget 与解压文件
 */
public class ZipUtil {

    /**
     * 把应用内置的 widget（assets/widget）安装到 release widget 目录，替换原有内容
     */
    public static boolean unzipWidget(Activity activity) {
        File dest = MDFileUtil.getRealseWidgetPath(activity);
        try {
            dest.mkdirs();
            // Clearing first removes files that are no longer in the assets. If copying then
            // fails, the directory holds only what was copied so far.
            FileUtil.clearDirectory(dest.getPath());
            copyAssets(activity.getAssets(), MDWebPathUtil.WIDGETNAME, dest);
            return true;
        } catch (IOException e) {
            MDModlueUtil.log("安装widget失败：" + e.getMessage());
            return false;
        }
    }

    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        // AssetManager lists no children for a file, so an empty listing is treated as a file and
        // opened directly.
        if (children == null || children.length == 0) {
            InputStream in = assets.open(path);
            try {
                copy(in, dest);
            } finally {
                in.close();
            }
            return;
        }
        dest.mkdirs();
        for (String child : children) {
            // Asset paths are joined with forward slashes, whatever the platform.
            copyAssets(assets, path + "/" + child, new File(dest, child));
        }
    }

    /**
     * 解压 src（fileName 不为空时为 src 下的该文件）到 dest，dest 为空时解压到 release widget 目录
     */
    public static boolean unzip(MDMainActivity activity, String src, String dest, String fileName) {
        File zip = new File(MDModlueUtil.getRealFilePath(src, activity));
        if (!MDTextUtil.isEmpty(fileName)) {
            // When fileName is given, src is treated as a directory that holds the archive.
            zip = new File(zip, fileName);
        }
        File destDir = MDTextUtil.isEmpty(dest) ? MDFileUtil.getRealseWidgetPath(activity) : new File(MDModlueUtil.getRealFilePath(dest, activity));
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(zip));
            ZipEntry entry;
            // Entry names are resolved under destDir as given, so a/b.txt becomes destDir/a/b.txt.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // copy reads until the current entry ends, because ZipInputStream returns -1
                    // at each entry boundary. It leaves the stream open for the next entry.
                    copy(in, file);
                }
            }
            return true;
        } catch (IOException e) {
            MDModlueUtil.log("解压失败：" + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Overwrites any existing file. The caller owns the stream and closes it.
     */
    private static void copy(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }
}
