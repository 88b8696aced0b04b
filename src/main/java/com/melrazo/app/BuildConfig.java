package com.melrazo.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.melrazo.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 219;
    public static final String VERSION_NAME = "2.3.99";
}
