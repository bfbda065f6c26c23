/*
 * A general two-string Gson payload; both values default to empty strings, and the constructors
 * set one or both of them.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * One or two text values sent to or read from the server: a city code, an address, a ticket
 * code, two photos to compare, or the seconds before the driver may go on duty again.
 */
public class DeviceInfo2 {
    @SerializedName("value")
    public String value = "";

    @SerializedName("value2")
    public String value2 = "";

    public DeviceInfo2() {
    }

    /**
     * value2 stays empty.
     */
    public DeviceInfo2(String value) {
        this.value = value;
    }

    public DeviceInfo2(String value, String value2) {
        this.value = value;
        this.value2 = value2;
    }
}
