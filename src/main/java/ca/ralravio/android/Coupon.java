/*
 * Gson-mapped coupon value; it stays 0 when the JSON has no amount.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class Coupon {
    // in cents
    @SerializedName("amount")
    public int amount = 0;
}
