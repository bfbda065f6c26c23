/*
 * Compile-time constants describing the build; displayVersion aliases versionName, and the
 * deprecated legacyPackageName holds the same value as packageName.
 */
package ca.ralravio.android;

public final class SdkBuildInfo {

    public static final String versionName = "15.8.11";
    public static final int versionCode = 1;
    public static final String innerVersion = "h.a.3.8.11";
    public static final String packageName = "com.alipay.sdk";
    @Deprecated
    public static final String legacyPackageName = "com.alipay.sdk";
    public static final String sdkName = "alipaySdk";
    public static final boolean debug = false;

    public static final String displayVersion = versionName;

    public static final String buildType = "release";

    public static final String gitRevision = "5c4d8f1-clean";
}
