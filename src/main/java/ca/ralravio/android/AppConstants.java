/*
 * Holds fixed app-wide values: an empty string, a disabled debug flag, a release build type, API
 * version one and version name.
 */
package ca.ralravio.android;

/**
 * Application Constants
 *
 */
public final class AppConstants {
    public static final String EMPTY_STRING = "";

    // Debug related constants.
    public static final boolean DEBUG_ENABLED = false;
    public static final String ALIBABA_OPENID = "com.alibaba.openid";
    public static final int API_VERSION = 1;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0";
}
