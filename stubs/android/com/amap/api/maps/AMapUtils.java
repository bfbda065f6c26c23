/* Stand-in for the AMap SDK's map utilities: great-circle
   (haversine) distance on a sphere of the Earth's mean radius. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class AMapUtils {

    private static final double EARTH_RADIUS_M = 6371008.8;

    private AMapUtils() {
    }

    /** Distance in metres between two points. */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
        return (float) (EARTH_RADIUS_M * c);
    }
}
