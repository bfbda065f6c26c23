package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * A position at a time: the rider's pickup sent to ask for the closest driver, and that driver's
 * position in the answer (latitude near 0 when there is none).
 */
public class TimedLocation {
    @SerializedName("lat")
    public Double latitude = 0.0;

    @SerializedName("lng")
    public Double longitude = 0.0;

    @SerializedName("time")
    public Long timestamp = 0L;
}
