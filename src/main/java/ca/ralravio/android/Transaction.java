/*
 * Holds one trip record read through Gson, with each field bound by @SerializedName to a short
 * JSON key such as srs_lat or sre_addr. The initialized defaults leave empty strings and zeros
 * when a key is missing from the JSON, but an explicit JSON null still overwrites them. toString
 * gives a readable dump of most fields.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class Transaction {
    @SerializedName("number")
    public String number = "";
    /**
     * The JSON key, not the Java name, governs serialization, so renaming this field still keeps
     * "uid" in the JSON.
     */
    @SerializedName("uid")
    public String userId = "";
    @SerializedName("id")
    public String riderId = "";
    @SerializedName("rid")
    public String rid = "";
    @SerializedName("name")
    public String name = "";
    @SerializedName("sn")
    public int sn = 0;
    @SerializedName("fee")
    public int fee = 0;
    @SerializedName("status")
    public int status = 0;
    @SerializedName("type")
    public int type = 0;
    @SerializedName("srs_addr")
    public String pickupAddress = "";
    @SerializedName("srs_lat")
    public double pickupLat = 0;
    @SerializedName("srs_lng")
    public double pickupLng = 0;
    @SerializedName("srs_time")
    public long pickupTime = 0;
    @SerializedName("sre_addr")
    public String dropAddress = "";
    @SerializedName("sre_lat")
    public double dropLat = 0;
    @SerializedName("sre_lng")
    public double dropLng = 0;
    @SerializedName("note")
    public String note = "";
    /**
     * Position and distance arrive here as strings, unlike the double pickup and drop coordinates.
     */
    @SerializedName("x")
    public String posX = "";
    @SerializedName("y")
    public String posY = "";
    @SerializedName("d")
    public String distance = "";
    @SerializedName("covid1")
    public String covidCode1 = "";
    @SerializedName("covid2")
    public String covidCode2 = "";

    @Override
    public String toString() {
        // Labels use the JSON keys and leave out rid, type, x, y, d and both covid codes.
        return  "RiderInfoUDT{" +
                "number='" + number + '\'' +
                ", uid='" + userId + '\'' +
                ", id='" + riderId + '\'' +
                ", name='" + name + '\'' +
                ", sn=" + sn +
                ", fee=" + fee +
                ", status=" + status +
                ", srs_addr='" + pickupAddress + '\'' +
                ", srs_lat=" + pickupLat +
                ", srs_lng=" + pickupLng +
                ", srs_time=" + pickupTime +
                ", sre_addr='" + dropAddress + '\'' +
                ", sre_lat=" + dropLat +
                ", sre_lng=" + dropLng +
                ", note='" + note + '\'' +
                '}';
    }
}
