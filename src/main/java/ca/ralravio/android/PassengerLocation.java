/*
 * Gson fills lat and lng from the same-named JSON fields, and both stay 0.0 when absent.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * The passenger's last position, as the driver reads it for a ride.
 */
public class PassengerLocation {
    @SerializedName("lat")
    public Double lat = 0.0;

    @SerializedName("lng")
    public Double lng = 0.0;
}
