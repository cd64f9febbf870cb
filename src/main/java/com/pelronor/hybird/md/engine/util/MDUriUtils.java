package com.pelronor.hybird.md.engine.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 把相册、文件选择返回的 Uri 转成文件路径
 */
public class MDUriUtils {
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * file:// 取其路径；content:// 查媒体库的文件路径（文档 Uri 按其媒体 id 或存储位置）；取不到时为null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "type:rest": split[0] picks the branch and split[1] is the
            // path or media id. An id without a colon falls through to null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority()) && split.length > 1) {
                // Id "primary:Download/a.jpg" yields the external storage directory plus
                // "/Download/a.jpg"; the part before the colon is not used.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if (MEDIA_DOCUMENTS.equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                // Any type other than video or audio is looked up in the images table, e.g.
                // "image:42" queries Images with _ID=42.
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        return getDataColumn(context, uri, null, null);
    }

    /**
     * Reads only the first row. A null cursor or no row gives null, and the cursor is closed on
     * every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
