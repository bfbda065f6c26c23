/*
 * Holds one brand's point count, which Gson fills from the "brand" and "points" JSON keys,
 * defaulting to empty and zero.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class GasPoint {
    @SerializedName("brand")
    public String brand = "";
    @SerializedName("points")
    public Integer points = 0;

    @Override
    public String toString() {
        return  "PointUDT{" +
                "brand='" + brand + '\'' +
                ", points=" + points +
                '}';
    }
}
