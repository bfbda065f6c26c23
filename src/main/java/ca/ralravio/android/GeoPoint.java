/*
 * Holds a named position fix as public mutable fields: coordinates, speed, bearing, accuracy,
 * timestamps and a validity flag. It also computes a flat-plane distance between two fixes. The
 * constructor zeroes every numeric field and sets valid to false, so callers fill in the fields
 * and set the flag themselves.
 */
package ca.ralravio.android;

public class GeoPoint {

    public String name;
    public long timestamp;
    public long lastSeen;

    public double latitude;
    public double longitude;
    public double altitude;

    public float speed;
    public float bearing;

    public float accuracy;

    public boolean valid;

    public GeoPoint(String name) {
        this.timestamp = 0l;
        this.lastSeen = 0l;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.altitude = 0.0;
        this.speed = 0.0f;
        this.bearing = 0.0f;
        this.accuracy = 0.0f;
        this.valid = false;

        this.name = name;

    }

    /**
     * A null argument returns 0 instead of throwing.
     */
    public final double distanceTo(GeoPoint position) {
        if (position != null) {
            // Earth radius interpolated by latitude; equirectangular approximation of the distance
            double radius = (90.0 - this.latitude) * 21412.0 / 90.0 + 6356725.0;
            // The radius runs linearly from 21412 + 6356725 = 6378137 at latitude 0 down to
            // 6356725 at latitude 90. The longitude difference is scaled by the cosine of this
            // point's latitude, so east-west gaps shrink toward the poles, and the result is the
            // Euclidean length of dx and dy.
            double dx = (position.longitude * 0.01745329238474369 - this.longitude * 0.01745329238474369)
                    * (Math.cos(3.1415927410125732 * this.latitude / 180.0) * radius);
            double dy = (position.latitude * 0.01745329238474369 - this.latitude * 0.01745329238474369) * radius;
            return Math.pow(dx * dx + dy * dy, 0.5);
        }
        return 0.0D;
    }
}
