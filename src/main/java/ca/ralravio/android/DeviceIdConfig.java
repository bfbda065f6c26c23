/*
 * Holds device identifier values (oaid, aaid, vaid), an app id, an enabled flag, a profile name
 * and SDK package names, keeping each string or list both as a plain value and as a
 * StringCodec-encoded copy. The builder collects the values, and build() stops unless SDK packages
 * were given. The private constructor then copies the builder fields and encodes them. Each getter
 * decodes lazily: when the plain field is empty but the encoded one is set, it decodes, caches the
 * result in the plain field and returns it, so an instance holding only encoded values still
 * yields plain ones.
 */
package ca.ralravio.android;

import android.text.TextUtils;

/**
 * 设备ID配置
 */
@ObfuscatedClass(value = "a")
public final class DeviceIdConfig {
    private String appId;

    private String oaid;
    @ObfuscatedMember(value = "a1", order = 6)
    private String encodedOaid;
    private String aaid;
    @ObfuscatedMember(value = "a2", order = 6)
    private String encodedAaid;

    private String vaid;
    @ObfuscatedMember(value = "a3", order = 6)
    private String encodedVaid;

    /**
     * Kept as an int rather than a boolean; isEnabled treats only 1 as enabled, so any other
     * stored value reads as disabled.
     */
    @ObfuscatedMember(value = "a6", order = 2)
    private int enabled = 1;

    private String profile;
    @ObfuscatedMember(value = "a5", order = 6)
    private String encodedProfile;

    private String[] sdkPackages = null;
    @ObfuscatedMember(value = "a4", order = 6)
    private String encodedSdkPackages;

    /**
     * Splits on ';'. The trailing separator added by joinPackages adds no empty last element,
     * since String.split drops trailing empty strings. A null input throws inside the try, is
     * printed, and null is returned.
     */
    private static String[] splitPackages(String encodedSdkPackages) {
        try {
            return encodedSdkPackages.split(";");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Appends ';' after every entry, including the last, so {"a","b"} becomes "a;b;". A null array
     * yields null rather than an empty string.
     */
    private static String joinPackages(String[] sdkPackages) {
        if (sdkPackages == null) {
            return null;
        }

        try {
            StringBuilder sb = new StringBuilder();
            for (String pkg : sdkPackages) {
                sb.append(pkg);
                sb.append(";");
            }
            return sb.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public final String getOaid() {
        // Decodes only when the plain value is null or "" and an encoded copy exists, then caches
        // it so later calls skip decoding.
        if (TextUtils.isEmpty(oaid) && !TextUtils.isEmpty(encodedOaid)) {

            oaid = StringCodec.decode(encodedOaid);

        }

        return oaid;
    }

    public final String[] getSdkPackages() {
        // Rebuilds the array from the encoded list when the plain array is null or empty.
        if ((sdkPackages == null || sdkPackages.length == 0)
                && !TextUtils.isEmpty(encodedSdkPackages)) {
            sdkPackages = splitPackages(StringCodec.decode(encodedSdkPackages));
        }
        // Returns a copy, so callers cannot change the cached array.
        return sdkPackages.clone();
    }

    public final String getAppId() {
        return appId;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled ? 1 : 0;
    }

    public final String getVaid() {
        if (TextUtils.isEmpty(vaid) && !TextUtils.isEmpty(encodedVaid)) {

            vaid = StringCodec.decode(encodedVaid);

        }

        return vaid;
    }

    public final String getAaid() {
        if (TextUtils.isEmpty(aaid) && !TextUtils.isEmpty(encodedAaid)) {

            aaid = StringCodec.decode(encodedAaid);

        }

        return aaid;
    }

    public final String getProfile() {
        if (TextUtils.isEmpty(profile) && !TextUtils.isEmpty(encodedProfile)) {

            profile = StringCodec.decode(encodedProfile);

        }

        // An empty profile, after decoding is tried, falls back to "standard", and that default is
        // cached too.
        if (TextUtils.isEmpty(profile)) {
            profile = "standard";
        }

        return profile;
    }

    public final boolean isEnabled() {
        return enabled == 1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        try {
            if (!oaid.equals(((DeviceIdConfig) obj).oaid)) {
                return false;
            }
            if (!appId.equals(((DeviceIdConfig) obj).appId)) {
                return false;
            }
            return aaid.equals(((DeviceIdConfig) obj).aaid);
        } catch (Throwable ex) {
            return false;
        }
    }


    private DeviceIdConfig() {
    }

    private DeviceIdConfig(DeviceIdConfigBuilder builder) {
        // builder.oaid feeds appId and builder.udid feeds oaid; the encoded copies below read the
        // plain fields, so they must come after these assignments.
        this.appId = builder.oaid;
        this.aaid = builder.aaid;
        this.oaid = builder.udid;
        this.vaid = builder.vaid;
        this.enabled = builder.enabled ? 1 : 0;
        this.profile = builder.profile;
        this.sdkPackages = builder.sdkPackages;

        this.encodedAaid = StringCodec.encode(aaid);
        this.encodedOaid = StringCodec.encode(oaid);
        this.encodedVaid = StringCodec.encode(vaid);
        this.encodedSdkPackages = StringCodec.encode(joinPackages(sdkPackages));
        this.encodedProfile = StringCodec.encode(profile);
    }

    public static final class DeviceIdConfigBuilder {
        private String oaid;
        private String aaid;
        private String udid;
        private String vaid;
        private boolean enabled = true;
        private String profile = "standard";
        private String[] sdkPackages = null;

        /**
         * udid ends up as the config's oaid, and appId fills both oaid (later the config's appId)
         * and aaid. For example ("u","app","v") gives appId "app", aaid "app", oaid "u", vaid "v".
         */
        public DeviceIdConfigBuilder(String udid, String appId, String vaid) {
            this.oaid = appId;
            this.aaid = appId;
            this.vaid = vaid;
            this.udid = udid;
        }

        /**
         * Changes only the builder's aaid, so the value becomes the config's aaid.
         */
        public final DeviceIdConfigBuilder setOaid(String oaid) {
            this.aaid = oaid;
            return this;
        }

        public final DeviceIdConfigBuilder setSdkPackages(String[] sdkPackages) {
            // A null argument keeps the previous value. A copy is stored, so later edits to the
            // caller's array do not reach the config.
            if (sdkPackages != null) {
                this.sdkPackages = sdkPackages.clone();
            }
            return this;
        }

        public final DeviceIdConfig build() throws MissingSdkException {
            // Only null is rejected here; an empty array passes and builds.
            if (sdkPackages == null) {
                throw new MissingSdkException("sdk packages is null");
            }
            return new DeviceIdConfig(this);
        }
    }

}
