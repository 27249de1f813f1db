package com.as.gpstracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.as.gpstracker2";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "34";
    public static final Boolean ENABLED = true;
    public static final Boolean SHOW_DISCLOSURE = true;
}
