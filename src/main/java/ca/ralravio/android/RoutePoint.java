/*
 * Gson maps each field from the JSON name in its annotation. The numbers are primitives, so they
 * stay 0 when absent and can never be null.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * A stop of a ride; times are timestamps, 0 until reached.
 */
public class RoutePoint {
    @SerializedName("index")
    public int index = 0;
    @SerializedName("name")
    public String name = "";
    @SerializedName("lat")
    public double lat = 0;
    @SerializedName("lng")
    public double lng = 0;
    @SerializedName("arrival_time")
    public long arrivalTime = 0;
    @SerializedName("departure_time")
    public long departureTime = 0;
}
