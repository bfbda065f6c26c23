/*
 * Gson fills two lists of RidePricingByCar from the normal and discount arrays. Both start empty,
 * so an array absent from the JSON reads as an empty list rather than null.
 */
package ca.ralravio.android;

import java.util.ArrayList;
import java.util.List;
import com.google.gson.annotations.SerializedName;

/**
 * A city's ride fares by car type: normal is what the rider pays, discount what the driver
 * earns.
 */
public class Pricing {
    @SerializedName("normal")
    public List<RidePricingByCar> normal = new ArrayList<RidePricingByCar>();

    @SerializedName("discount")
    public List<RidePricingByCar> discount = new ArrayList<RidePricingByCar>();

    @Override
    public String toString() {
        return "Pricing{" +
                "normal=" + normal +
                ", discount=" + discount +
                '}';
    }
}
