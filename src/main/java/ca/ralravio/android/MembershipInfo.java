/*
 * Gson fills count from the JSON field count, and it stays 0 when that field is absent.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * A driver's membership at one station brand.
 */
public class MembershipInfo {
    @SerializedName("count")
    public int count = 0;

    @Override
    public String toString() {
        return "MembershipInfo{count=" + count + '}';
    }
}
