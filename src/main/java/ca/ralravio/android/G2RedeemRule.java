/*
 * Gson-mapped rule whose gasType defaults to empty. Check litres and points for null before
 * unboxing, or a NullPointerException follows.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * How a station redeems gas coins 2 for one fuel: by litres or by points; null when not set.
 */
public class G2RedeemRule {
    @SerializedName("gas_type")
    public String gasType = "";
    @SerializedName("litres")
    public Double litres;
    @SerializedName("points")
    public Double points;
}
