/* Stand-in for the AMap search SDK's reverse-geocoding query: a
 * point and a search radius in metres (the coordinate type name is taken, not kept). */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }
}
