/*
 * Gson-mapped latitude and longitude, each 0.0 when the JSON leaves it out.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * Where one ride request was made, for the drivers' heatmap.
 */
public class HeatPoint {
    @SerializedName("lat")
    public Double lat = 0.0;

    @SerializedName("lng")
    public Double lng = 0.0;
}
