/*
 * Gson-mapped payment with two coin values that default to 0.0; toString appends the superclass
 * text.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class RidePayment extends PaymentBase {

    @SerializedName("ride_coins_value")
    public Double rideCoinsValue = 0.0;

    @SerializedName("ride_coins2_value")
    public Double rideCoins2Value = 0.0;

    @Override
    public String toString() {
        // Labels use the JSON key names rather than the field names.
        return "RidePayment{" +
                "ride_coins_value=" + rideCoinsValue +
                ", ride_coins2_value=" + rideCoins2Value +
                ", super=" + super.toString() +
                "}";
    }
}
