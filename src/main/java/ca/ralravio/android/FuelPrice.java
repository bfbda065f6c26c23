/*
 * Gson-mapped price and discount of one fuel code, zero or empty when the JSON lacks them;
 * toString shows all three fields.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class FuelPrice {
    @SerializedName("code")
    public String code = "";
    @SerializedName("price")
    public double price = 0;
    @SerializedName("discount")
    public double discount = 0;

    @Override
    public String toString() {
        return "FuelPrice{code='" + code + "', price=" + price + ", discount=" + discount + '}';
    }
}
