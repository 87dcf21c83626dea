package com.h5.shell;

@SuppressWarnings("unused")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.h5.community";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "community";
    public static final String APP_KEY = "community";
    public static final String SHELL_REALM = "community_signed";
    public static final String COMMUNITY_APP_LINK_ORIGIN = "https://app-links.example";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";
}
