package com.ralvalor.pushsdk;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralvalor.pushsdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 2107000026;
    public static final String VERSION_NAME = "3.0.10.0726";


    public static final int LOG_LEVEL = 4;
    public static final boolean LOG_MINIF = false;
}
