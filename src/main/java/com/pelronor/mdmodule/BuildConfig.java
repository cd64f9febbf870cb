package com.pelronor.mdmodule;

/**
 * Build settings that MDBuildConfigUtil reads by reflection. Texts are Base64, as the engine decodes them.
 * The security-check flags (checkRootAPP, isAdbEnable ...) are absent, so they read false.
 */
public final class BuildConfig {
    public static final Integer APP_TYPE = 2;
    public static final String PRIVACY_CONTENT = "5qyi6L+O5L2/55So5pys5bqU55So44CC5oiR5Lus5LuF5Zyo5oKo5ZCM5oSP5ZCO5pS26ZuG5o+Q5L6b5pyN5Yqh5omA5b+F6ZyA55qE5L+h5oGv77yM6K+m5oOF6K+36ZiF6K+76ZqQ56eB5pS/562W44CC";
    public static final String PERMISS_CONTENT = "eyJ1blNlbGVjdCI6IFt7InBlcm1pc3Npb25zIjogWyJhbmRyb2lkLnBlcm1pc3Npb24uUkVBRF9DT05UQUNUUyJdfV19";
}
