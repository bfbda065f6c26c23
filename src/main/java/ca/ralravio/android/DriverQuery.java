/*
 * Gson-mapped ride trail kept in Analytics.store rather than ObjectStore, under one fixed key that
 * getInstance and save both use.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * The rider's position trail during a ride, uploaded to the server and kept in the store between
 * uploads. points holds "dLat,dLng,seconds;" steps from the last position, in 1e-5 degrees.
 */
public class DriverQuery {
    private static final transient String STORE_KEY = "DriverQuery";

    @SerializedName("order_id")
    public String orderId = "";

    @SerializedName("lat")
    public Double userLat = 0.0;

    @SerializedName("lng")
    public Double userLng = 0.0;

    /**
     * Each step counts 1e-5 degree units: moving 0.0001 degrees north and none east in 12 seconds
     * appends "10,0,12;".
     */
    @SerializedName("points")
    public String points = "";

    @SerializedName("ad_code")
    public Integer adCode = 0;

    /**
     * Together with lastLat and lastLng this is the point the next step is measured from.
     */
    @SerializedName("last_time")
    public Long lastTime = 0L;

    @SerializedName("last_lat")
    public Double lastLat = 0.0;

    @SerializedName("last_lng")
    public Double lastLng = 0.0;

    public static DriverQuery getInstance() {
        return Analytics.store.get(STORE_KEY, DriverQuery.class);
    }

    public void save() {
        Analytics.store.put(STORE_KEY, this);
    }
}
