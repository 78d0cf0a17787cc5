package com.torbera.miuithemeeditor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.torbera.miuithemeeditor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 65;
    public static final String VERSION_NAME = "1.8.10";
}
