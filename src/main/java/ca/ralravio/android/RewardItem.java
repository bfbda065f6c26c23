/*
 * Gson fills each field from the JSON name in its annotation, and several of those names differ
 * from the field names. The boxed fields keep 0 when absent.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * One day of referral rewards.
 */
public class RewardItem {
    @SerializedName("created_at")
    public Long createdAt = 0L;

    @SerializedName("day")
    public String dayLabel = "";

    @SerializedName("users")
    public Integer users = 0;

    @SerializedName("drivers")
    public Integer drivers = 0;

    @SerializedName("p_r_u_15")
    public Integer p_r_u_15 = 0;

    @SerializedName("p_r_a_15")
    public Integer p_r_a_15 = 0;

    @SerializedName("d_r_u_15")
    public Integer rides_under_15 = 0;

    @SerializedName("d_r_a_15")
    public Integer rides_above_15 = 0;

    @SerializedName("gas_coins")
    public Integer gasCoins = 0;

    @SerializedName("cash")
    public Double cash = 0.0;

    /**
     * Unboxes, so an explicit JSON null in gas_coins makes this throw NullPointerException;
     * getCash does the same for cash.
     */
    public int getGasCoins() {
        return gasCoins;
    }

    public double getCash() {
        return cash;
    }
}
