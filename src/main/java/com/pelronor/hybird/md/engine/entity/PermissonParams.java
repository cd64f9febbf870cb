/*
 * Permission settings parsed from build config JSON.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * 打包平台的权限配置（BuildConfig 的 PERMISS_CONTENT）
 */
public class PermissonParams {
    /** 平台未勾选的权限 */
    public List<permissonItem> unSelect;

    public static class permissonItem {
        /**
         * Permission names grouped under one item.
         */
        public List<String> permissions;
    }
}
