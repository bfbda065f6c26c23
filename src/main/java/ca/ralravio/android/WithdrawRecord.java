package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * One payout to the driver's bank account.
 */
public class WithdrawRecord {
    @SerializedName("amount")
    public Double amount = 0.0;

    @SerializedName("timestamp")
    public Long timestamp = 0L;
}
