/*
 * Image helpers built on BitmapFactory, Bitmap.compress and MediaStore. savePhotoImage decodes and
 * scales an image, then hands it to saveCompressBitmap. encodeImageTo64 and saveImageToAlbum
 * stream bytes through the shared copy loop. Failures are printed and reported as false or null,
 * except in saveImageToAlbum, which returns nothing.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片的压缩、保存、转 Base64，以及存入系统相册
 */
public class MDImageUtil {

    /**
     * 以文件扩展名决定格式（png 或 jpg）把图片写入文件，quality 为 0 到 100
     */
    public static boolean saveCompressBitmap(Bitmap bitmap, File file, int quality) {
        // Creates any missing parent folders so the output stream can open.
        file.getParentFile().mkdirs();
        // Any name not ending in .png (case ignored) is written as JPEG. PNG is lossless and
        // ignores quality.
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 压缩图片：按比例缩放到 width x height 之内（不大于 0 的一边不限），以 quality（小于 0 时为 100）写入 dst
     */
    public static boolean savePhotoImage(File src, File dst, int quality, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
        // decodeFile gives null when the file is missing or not a decodable image.
        if (bitmap == null) {
            return false;
        }
        // Each bound gives its own ratio and the smaller one wins, which keeps the aspect ratio.
        // For 4000x3000 with width 1000 and height 0, min(0.25, MAX) = 0.25, giving 1000x750.
        // Ratios above 1 enlarge smaller images.
        float scale = Math.min(width > 0 ? (float) width / bitmap.getWidth() : Float.MAX_VALUE,
                height > 0 ? (float) height / bitmap.getHeight() : Float.MAX_VALUE);
        // The scale stays at MAX_VALUE, and the image keeps its size, only when both bounds are 0
        // or less.
        if (scale != Float.MAX_VALUE) {
            // max(1, …) keeps each side at least one pixel: a 2 px side scaled by 0.1 rounds to 0
            // and becomes 1.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return saveCompressBitmap(bitmap, dst, quality < 0 ? 100 : quality);
    }

    /**
     * 文件内容的 Base64（不换行）
     */
    public static String encodeImageTo64(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // NO_WRAP leaves out line breaks, so the result is a single line of text.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把图片或视频文件复制一份到系统相册
     */
    public static void saveImageToAlbum(File file, Context context) {
        // The extension comes from the file URI and the MIME type from Android's table. An unknown
        // type leaves mimeType null, and the file then goes to the images collection.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        boolean video = mimeType != null && mimeType.startsWith("video/");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // insert creates an empty media row, and its content is then written through the returned
        // uri.
        Uri uri = context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        // Both streams close when the block ends, even if copying fails.
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
