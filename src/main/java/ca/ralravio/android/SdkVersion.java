/*
 * Reads the running Java major version once from java.version. Parsing tries the dotted form, then
 * leading digits, then falls back to 6.
 */
package ca.ralravio.android;

public final class SdkVersion {

    /**
     * Computed once, when the class is initialized.
     */
    private static final int sdkVersion = readJavaVersion();

    private SdkVersion() {}

    static int parseVersion(String version) {
        int versionInt = parseDottedVersion(version);
        if (versionInt == -1) {
            versionInt = parseLeadingDigits(version);
        }
        if (versionInt == -1) {
             // Fall back to 6 when the version string cannot be parsed
             versionInt = 6;
        }
        return versionInt;
    }

    private static int readJavaVersion() {
        String javaVersion = System.getProperty("java.version");
        return parseVersion(javaVersion);
    }

    private static int parseLeadingDigits(String version) {
        try {
            StringBuilder major = new StringBuilder();
            for (int i = 0; i < version.length(); i++) {
                char chr = version.charAt(i);
                if (Character.isDigit(chr)) {
                    major.append(chr);
                } else {
                    break;
                }
            }
            // For "17-ea" the digits "17" give 17. Input without a leading digit gives an empty
            // string, which fails to parse and returns -1.
            return Integer.parseInt(major.toString());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public static boolean isJava9OrLater() {
        return sdkVersion >= 9;
    }

    public static int getVersion() {
        return sdkVersion;
    }

    private static int parseDottedVersion(String version) {
        try {
            // Splits on dots and underscores. A leading 1 marks the old scheme, so "1.8.0_292"
            // gives 8 while "11.0.2" gives 11.
            String[] parts = version.split("[._]");
            int major = Integer.parseInt(parts[0]);
            if (major == 1 && parts.length > 1) {
                return Integer.parseInt(parts[1]);
            }
            return major;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
