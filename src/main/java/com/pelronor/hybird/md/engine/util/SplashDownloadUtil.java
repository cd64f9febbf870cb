/*
 * Downloads splash-screen images into the splash directory and keeps the list of splash entries in
 * shared preferences. downloadSplashImg names each image by an MD5 (given, or hashed from the URL)
 * plus the URL's suffix. It reuses an existing matching file; otherwise it calls download, which
 * fetches into a temporary file in the cache's "splashimg" folder, verifies it, renames it and
 * moves it into the splash directory. Per-file results come back through DownloadCallback, and a
 * shared counter turns them into a single DownloadResultCallback call once every entry has
 * succeeded. The remaining helpers cover path containment, file MD5s, renaming, copying or moving,
 * and closing streams.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.HexUtil;
import com.pelronor.HttpCallback;
import com.pelronor.NetworkClient;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

public class SplashDownloadUtil {
    /**
     * Chunk size in bytes for each read and write in writeFileFromIS.
     */
    private static int sBufferSize = 8192;

    /**
     * 下载闪屏图片动画
     * @param context   上下文
     * @param list   SplashEntity集合
     * @param callback  下载结果
     */
    public static void downloadSplashImg(Context context, ArrayList<SplashEntity> list, final DownloadResultCallback callback)
            throws NoSuchAlgorithmException {
        // count and successCount are shared by all per-entry callbacks; successCount is a
        // one-element array so the anonymous classes can increment it. The aggregate callback
        // fires only when successCount reaches count. An empty list or any failed entry therefore
        // means it is never called, and false is never passed to it.
        final int count = list.size();
        final int[] successCount = {0};
        for (SplashEntity entity : list) {
            boolean hasMd5 = true;
            if (TextUtils.isEmpty(entity.getImage_md5())) {
                hasMd5 = false;
                // With no MD5 given, the hex MD5 of the URL bytes is stored on the entity and used
                // as the file name. hasMd5 false records that this value says nothing about file
                // content.
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(entity.getImage_url().getBytes());
                String md5 = HexUtil.toHex(digest.digest());
                entity.setImage_md5(md5);
            }
            String md5 = entity.getImage_md5();
            final String cachePath = context.getCacheDir().getPath() + File.separator + "splashimg";
            String filePath = MDFileUtil.getSplashPath(context).getPath();
            String suffix = ".png";
            // The suffix is the text after the last dot of the URL's last path segment ("…/b.jpg"
            // gives ".jpg"), defaulting to ".png" when that segment has no dot.
            String[] nameArray = entity.getImage_url().substring(entity.getImage_url().lastIndexOf('/') + 1).split("\\.");
            if (nameArray != null && nameArray.length > 1) {
                suffix = ".";
                suffix += nameArray[nameArray.length - 1];
            }
            String targetFilePath = filePath + File.separator + md5 + suffix;
            File file = new File(targetFilePath);
            // An existing target file is kept and counted toward successCount when its content
            // matches the given MD5; otherwise it is downloaded again.
            if (file.exists()) {
                // For a URL-derived name, md5 is compared with itself, so the file's presence
                // alone counts as success; only an MD5 that came with the entity is checked
                // against the file bytes.
                String targetMd5 = hasMd5 ? HexUtil.toHex(getFileMD5(file)) : md5;
                if (!targetMd5.equalsIgnoreCase(md5)) {
                    file.delete();
                    download(entity, cachePath, filePath, suffix, hasMd5, new DownloadCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                successCount[0]++;
                                if (successCount[0] == count) {
                                    if (null != callback) {
                                        callback.onResult(true);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    successCount[0]++;
                    if (successCount[0] == count && null != callback) {
                        callback.onResult(true);
                    }
                }
            } else {
                download(entity, cachePath, filePath, suffix, hasMd5, new DownloadCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            successCount[0]++;
                            if (successCount[0] == count) {
                                if (null != callback) {
                                    callback.onResult(true);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches one entity's image and reports the outcome through callback. It reports false when a
     * name would leave its directory or the move fails, and true once the image sits in filePath
     * as md5 plus suffix. A network failure is only logged, and a missing or mismatching
     * downloaded file returns without reporting, so callback is not called in those cases.
     */
    public static void download(final SplashEntity entity, final String cachePath, final String filePath,
                                final String suffix, final boolean hasMd5, final DownloadCallback callback) {
        final String url = entity.getImage_url();
        final String md5 = entity.getImage_md5();
        // The temporary file name is the title, else the MD5, else the raw URL.
        String temp = entity.getTitle();
        if (TextUtils.isEmpty(temp)) {
            if (!MDTextUtil.isEmpty(md5)) {
                temp = md5;
            } else {
                temp = url;
            }
        }
        final String filePathName = temp;
        // Rejects names such as "../x" that would resolve outside cachePath.
        if (!isInDir(cachePath, filePathName)) {
            if (null != callback) {
                callback.onResult(false);
            }
            return;
        }
        // Held in an array so the success handler can switch it to the renamed file.
        final String[] newFilePath = {cachePath + File.separator + filePathName};
        HttpCallback httpCallback = new HttpCallback() {

            @Override
            public void onSuccess(Map<String, Object> headerMap, String data) {
                File file = new File(newFilePath[0]);
                if (!file.exists()) {
                    return;
                }
                String tempMd5 = HexUtil.toHex(getFileMD5(file));
                // Content is checked only when the MD5 came with the entity, because a URL-derived
                // MD5 is not a content hash.
                if (hasMd5 && !TextUtils.isEmpty(md5)) {
                    if (!tempMd5.equalsIgnoreCase(md5)) {
                        file.delete();
                        return;
                    }
                }
                String finalName = null;
                // downloadSplashImg always fills the MD5 before calling here. For an empty one,
                // the name is the URL's MD5 plus suffix, which is the same name downloadSplashImg
                // computes.
                if (TextUtils.isEmpty(md5)) {
                    try {
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        digest.reset();
                        digest.update(url.getBytes());
                        finalName = HexUtil.toHex(digest.digest()) + suffix;
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } else {
                    finalName = md5 + suffix;
                }
                // The final name is checked against both the cache and the splash directory before
                // any rename or move.
                if (TextUtils.isEmpty(finalName) || !isInDir(cachePath, finalName) || !isInDir(filePath, finalName)) {
                    if (null != callback) {
                        callback.onResult(false);
                    }
                    return;
                }
                // If renaming fails, for instance because a file with that name already exists,
                // the move still starts from the temporary name and the destination is still named
                // finalName.
                if (rename(file, finalName)) {
                    newFilePath[0] = cachePath + File.separator + finalName;
                }
                String destPath = filePath + File.separator + finalName;
                // The listener always allows replacement and isMove is true, so an older splash
                // file is overwritten and the cache copy deleted. success also requires that
                // delete to succeed.
                boolean success = copyOrMoveFile(newFilePath[0], destPath, new OnReplaceListener() {
                    @Override
                    public boolean onReplace() {
                        return true;
                    }
                }, true);
                if (success) {
                    // Status 1 marks a finished download; it was set to 0 just before the request.
                    entity.setDownloadStatus(1);
                }
                if (null != callback) {
                    callback.onResult(success);
                }
            }

            @Override
            public void onProgress(long cur, long total) {

            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {

                MDModlueUtil.log("启动图下载失败：-----【" + "errorCode：" + errorCode + "】" + "---【" + "errorMessage：" + errorMessage + "】");
            }
        };
        // A temporary file left from an earlier attempt is removed before the request, so
        // onSuccess does not find stale content under that name.
        File file = new File(cachePath + File.separator + filePathName);
        if (file.exists()) {
            file.delete();
        }
        entity.setDownloadStatus(0);
        NetworkClient.getInstance().download(url, cachePath, filePathName, url, httpCallback);
    }

    /**
     * Canonical paths resolve ".." and links, and the target must start with the directory path
     * plus a separator. A name that resolves to the directory itself or anywhere outside it gives
     * false, as does an IOException.
     */
    private static boolean isInDir(final String dirPath, final String name) {
        try {
            String dir = new File(dirPath).getCanonicalPath();
            String target = new File(dirPath, name).getCanonicalPath();
            return target.startsWith(dir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True for null, an empty string, or a string of only whitespace.
     */
    private static boolean isSpace(final String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Streams the whole file through a DigestInputStream in 256 KiB reads and returns the 16-byte
     * MD5. Returns null when the file is null, cannot be read, or MD5 is unavailable. Closing the
     * digest stream also closes the file stream.
     */
    public static byte[] getFileMD5(final File file) {
        if (file == null) return null;
        DigestInputStream dis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[256 * 1024];
            while (dis.read(buffer) > 0) ;
            md = dis.getMessageDigest();
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            closeIO(dis);
        }
        return null;
    }

    /**
     * Renames within the same parent directory. Returns true without changing anything when the
     * name is already current. Returns false when the file is missing, the name is blank, or a
     * file with the new name exists.
     */
    public static boolean rename(final File file, final String newName) {
        if (file == null) return false;
        if (!file.exists()) return false;
        if (isSpace(newName)) return false;
        if (newName.equals(file.getName())) return true;
        File newFile = new File(file.getParent() + File.separator + newName);
        return !newFile.exists()
                && file.renameTo(newFile);
    }

    public static File getFileByPath(final String filePath) {
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * True when file is an existing directory or mkdirs creates it along with its parents; false
     * for null or an existing plain file.
     */
    public static boolean createOrExistsDir(final File file) {
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * True when nothing exists at the path or a regular file was deleted; false for null or a
     * directory.
     */
    public static boolean deleteFile(final File file) {
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    private static boolean copyOrMoveFile(final String srcFilePath, final String destFilePath,
                                          final OnReplaceListener listener, final boolean isMove) {
        return copyOrMoveFile(getFileByPath(srcFilePath), getFileByPath(destFilePath), listener, isMove);
    }

    private static boolean copyOrMoveFile(final File srcFile, final File destFile,
                                          OnReplaceListener listener, final boolean isMove) {
        if (srcFile == null || destFile == null) return false;
        // srcFile equals destFile then return false
        if (srcFile.equals(destFile)) return false;
        // srcFile doesn't exist or isn't a file then return false
        if (!srcFile.exists() || !srcFile.isFile()) return false;
        // When the destination exists, the listener decides: true deletes it first, while false
        // leaves it in place and reports success without copying.
        if (destFile.exists()) {
            if (listener.onReplace()) {// require delete the old file
                if (!destFile.delete()) {// unsuccessfully delete then return false
                    return false;
                }
            } else {
                return true;
            }
        }
        if (!createOrExistsDir(destFile.getParentFile())) return false;
        try {
            // Bytes overwrite the destination rather than being appended, and writeFileFromIS
            // closes the source stream. For a move, the result is true only when both the copy and
            // the deletion of the source succeed.
            return writeFileFromIS(destFile, new FileInputStream(srcFile), false)
                    && !(isMove && !deleteFile(srcFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when file is already a regular file, or is created along with any missing parent
     * directories; false for null, an existing directory or a creation failure.
     */
    public static boolean createOrExistsFile(final File file) {
        if (file == null) return false;
        if (file.exists()) return file.isFile();
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Once the target file exists, is is always closed together with the output stream, whether
     * the copy finishes or throws.
     */
    public static boolean writeFileFromIS(final File file,
                                          final InputStream is,
                                          final boolean append) {
        if (!createOrExistsFile(file) || is == null) return false;
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file, append));
            byte data[] = new byte[sBufferSize];
            int len;
            // Reads up to sBufferSize bytes at a time until read returns -1. With append false,
            // the FileOutputStream has already truncated any existing content.
            while ((len = is.read(data, 0, sBufferSize)) != -1) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeIO(is, os);
        }
    }

    /**
     * Skips a null array and null entries, and logs a failing close without stopping the others.
     */
    public static void closeIO(final Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 源Entity对象转目标Entity对象
     * @param destEntity  目标实体
     * @param srcEntity 源实体
     */
    public static void modelToSplashEntity(SplashEntity destEntity, SplashEntity srcEntity) {
        if (destEntity == null) {
            destEntity = new SplashEntity();
        }
        if (null == srcEntity) return;
        // Copies start and end time, title, level and image URL from srcEntity; destEntity's MD5
        // and download status are not touched.
        destEntity.setStart_time(srcEntity.getStart_time());
        destEntity.setEnd_time(srcEntity.getEnd_time());
        destEntity.setTitle(srcEntity.getTitle());
        destEntity.setLevel(srcEntity.getLevel());
        destEntity.setImage_url(srcEntity.getImage_url());
    }


    /**
     * 保存所有闪屏数据,将List保存为字符串
     * @param context 上下文
     * @param list List<SplashEntity>
     */
    public static void saveSplash(Context context, ArrayList<SplashEntity> list) {
        // Serializes the whole list to JSON and saves it under SplashActivity.splashKey.
        String data = MDJsonUtil.toJson(list);
        MDSharedPreference sharedPreference = new MDSharedPreference(context);
        sharedPreference.saveData(context, SplashActivity.splashKey, data);
    }

    /**
     * 删除闪屏数据
     * @param context 上下文
     */
    public static void clearSplash(Context context) {
        // Removes the value saveSplash stores under SplashActivity.splashKey.
        MDSharedPreference sharedPreference = new MDSharedPreference(context);
        sharedPreference.removeData(context, SplashActivity.splashKey);
    }

    /**
     * Receives true once every entry of a downloadSplashImg call is in place; it is never called
     * with false.
     */
    public interface DownloadResultCallback {
        void onResult(boolean result);
    }

    /**
     * Per-image result from download: true after the move into the splash directory succeeds,
     * false on a rejected name or a failed move.
     */
    public interface DownloadCallback {
        void onResult(boolean result);
    }

    /**
     * Replace the old file listener.
     */
    public interface OnReplaceListener {
        /**
         * Called when replace the old file.
         * @return True to replace, false otherwise.
         */
        boolean onReplace();
    }
}
