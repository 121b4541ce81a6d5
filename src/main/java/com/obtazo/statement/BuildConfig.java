package com.obtazo.statement;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String LIBRARY_PACKAGE_NAME = "com.obtazo.statement";

    public static final String BUILD_TYPE = "release";

    public static final boolean IS_DEBUG = false;
}
