/*
 * A Gson-mapped ad record whose validity check compares the device clock with its start and end
 * times, in epoch milliseconds.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * One ad: its image on the server (imageUrl) and, once downloaded into the ads folder, on the
 * device (fileName); shown for duration ms, in ascending order, between start and end.
 */
public class AdItem {
    @SerializedName("order")
    public int order = 0;

    @SerializedName("name")
    public String name = "";

    @SerializedName("duration")
    public int duration = 0;

    @SerializedName("image_url")
    public String imageUrl = "";

    @SerializedName("file_name")
    public String fileName = "";

    @SerializedName("start")
    public long start = 0L;

    @SerializedName("end")
    public long end = 0L;

    /**
     * Whether the ad has not ended yet; with started, also whether it has begun.
     */
    public boolean isValid(boolean started) {
        long now = System.currentTimeMillis();
        // start is inclusive and end exclusive: with start 1000 and end 2000, now 1500 is valid
        // and now 2000 is not. With the default end of 0 it is never valid.
        return now < end && (!started || start <= now);
    }

    public boolean isValid() {
        return isValid(true);
    }
}
