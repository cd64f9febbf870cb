/*
 * Flat version record for the loader update: version, message, force flag, download link and
 * checksum.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 加载器（LoaderUpdater）的版本信息：update.json
 */
public class MDTestAppVersion {
    public String version;
    public String msg;
    public boolean forceUpdate;
    public String downUrl;
    public String md5;
}
