/*
 * Holds a record that Gson maps to JSON keys through its SerializedName annotations, several of
 * them short keys such as "alt", "crs" and "spd". The User constructor fills the identity fields
 * and the plate, and every other field starts at an empty string or zero.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class DriverLocation {
    @SerializedName("uid") public String uid = "";
    @SerializedName("push_id") public String pushId = "";

    public DriverLocation() {
    }

    public DriverLocation(User user) {
        // A null user leaves every field at its empty or zero default.
        if (user == null)
            return;

        this.uid = user.uid;
        this.pushId = user.dPushId;
        // If several cars are rentals, the last one visited sets the plate, and with none the
        // plate stays empty.
        for (CarUdt car: user.cars.values())
            if(car.isRental())
                this.plate = car.plate;
    }

    @SerializedName("day") public String day = "";
    @SerializedName("time") public Long time = 0L;
    @SerializedName("lat") public Double lat = 0.0;
    @SerializedName("lng") public Double lng = 0.0;
    @SerializedName("list") public String list = "";
    /**
     * The Java name city is written to JSON as "city2".
     */
    @SerializedName("city2") public Integer city = 0;
    @SerializedName("alt") public Integer altitude = 0;
    @SerializedName("crs") public Integer course = 0;
    @SerializedName("spd") public Integer speed = 0;
    @SerializedName("plate") public String plate = "";

    @SerializedName("rideRequestStatus") public int rideRequestStatus = 0;

    @Override
    public String toString() {
        return "DriverGPS{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", list='" + list + '\'' +
                ", city2=" + city +
                ", alt=" + altitude +
                ", crs=" + course +
                ", spd=" + speed +
                '}';
    }
}
