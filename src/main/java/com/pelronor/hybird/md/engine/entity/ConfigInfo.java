/*
 * Holds the widget's config.json in public fields. The nested AppSetting carries display and
 * startup switches, and the nested AppInfo carries the ids and version. Unset fields keep the Java
 * defaults: null for strings and false for booleans.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * widget 的 config.json
 */
public class ConfigInfo {
    public String defaultSrc;
    public AppSetting appSetting;
    public AppInfo appInfo;

    public static class AppSetting {
        public boolean debugMode;
        public boolean allowEdit;
        public String appOrientation;
        public String frameBackground;
        public boolean statusBarAppearance;
        public boolean navigationBarTransparent;
        public boolean navigationBarHide;
        public boolean fullScreen;
        public boolean shareCookie;
        public boolean cacheCookie;
        public String splashServer;
        public boolean splashMDControl;
    }

    public static class AppInfo {
        public String appuid;
        public String useruid;
        public String version;
    }
}
