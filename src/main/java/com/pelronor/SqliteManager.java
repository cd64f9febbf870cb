/*
 * Gives pages named SQLite databases. openDatabase registers a handle under its name in the shared
 * MDConstants.dbMap, and every other operation finds the handle by that name alone, so the
 * database must be opened first. Closing removes and closes the handle. Transactions map begin,
 * commit and rollback onto the handle's own transaction calls. SQL statements and queries run the
 * text exactly as the page sent it, with query rows returned as column maps.
 */
package com.pelronor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面的数据库：按名称打开后保存在 MDConstants.dbMap 中，页面传来的sql原样执行
 */
public class SqliteManager {

    /**
     * 打开（不存在时创建）数据库，参数 {"name": 数据库名, "path": 数据库文件路径}；
     * 未给路径时在 MDFileUtil.getDBBaseFile 目录下创建 name.db
     */
    public boolean openDatabase(Context context, String param) throws JSONException {
        JSONObject json = new JSONObject(param);
        String name = json.optString("name");
        String path = json.optString("path");
        // optString never returns null, so a missing name is caught here as empty.
        if (MDTextUtil.isEmpty(name)) {
            return false;
        }
        // A name that is already open is reused as is, even if a different path was passed.
        if (MDConstants.dbMap.containsKey(name)) {
            return true;
        }
        File file;
        if (MDTextUtil.isEmpty(path)) {
            file = new File(MDFileUtil.getDBBaseFile(context), name + ".db");
        } else {
            file = new File(MDModlueUtil.getRealFilePath(path, context));
        }
        // Parent folders are created first so the database file can be made in a new directory.
        file.getParentFile().mkdirs();
        try {
            MDConstants.dbMap.put(name, SQLiteDatabase.openOrCreateDatabase(file, null));
            return true;
        } catch (Exception e) {
            MDModlueUtil.log("打开数据库失败：" + e.getMessage());
            return false;
        }
    }

    public boolean closeDatabase(String name, String path, Context context) {
        // The handle is removed before it is closed, so closing the same name a second time
        // returns false.
        SQLiteDatabase db = MDConstants.dbMap.remove(name);
        if (db == null) {
            return false;
        }
        db.close();
        return true;
    }

    /**
     * operation：begin 开始事务，commit 提交，rollback 回滚
     */
    public boolean transaction(String name, String path, String operation, Context context) {
        SQLiteDatabase db = MDConstants.dbMap.get(name);
        if (db == null) {
            return false;
        }
        // Commit marks the transaction successful before ending it. Rollback ends it without that
        // mark, so the work is discarded.
        if ("begin".equals(operation)) {
            db.beginTransaction();
        } else if ("commit".equals(operation)) {
            db.setTransactionSuccessful();
            db.endTransaction();
        } else if ("rollback".equals(operation)) {
            db.endTransaction();
        } else {
            return false;
        }
        return true;
    }

    public boolean executeSql(String name, String path, String sql, Context context) {
        // An unopened name or bad SQL throws to the caller. Returning true only means that no
        // exception occurred.
        getDatabase(name).execSQL(sql);
        return true;
    }

    /**
     * 查询结果的每一行为 列名 → 值
     */
    public List<Map<String, Object>> selectSql(String name, String path, String sql, Context context) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Cursor cursor = getDatabase(name).rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                // If two columns in one result share a name, the later value overwrites the
                // earlier one and keeps the first position in the row map.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), getValue(cursor, i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * 已打开的数据库，未打开时抛出异常（其信息返回给页面）
     */
    private static SQLiteDatabase getDatabase(String name) {
        SQLiteDatabase db = MDConstants.dbMap.get(name);
        if (db == null) {
            throw new IllegalStateException("数据库未打开：" + name);
        }
        return db;
    }

    private static Object getValue(Cursor cursor, int index) {
        // INTEGER comes back as Long, FLOAT as Double, BLOB as byte[] and NULL as null. Everything
        // else is read with getString.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(index);
        }
    }
}
