/*
 * Request body for running one SQL statement: the database name, its path and the statement text,
 * each read through a plain getter.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 执行sql的请求：数据库名、数据库路径、sql语句
 */
public class ExecuteSqlReq {
    public String name;
    public String path;
    public String sql;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSql() {
        return sql;
    }
}
