/* Stand-in for the AMap SDK's point of interest: a named place
   used as a navigation start, waypoint or destination. */
package com.amap.api.maps.model;

public class Poi {

    private final String name;
    private final LatLng coordinate;

    /**
     * poiId is dropped in this stub; the SDK's Poi keeps it and returns it from getPoiid().
     */
    public Poi(String name, LatLng coordinate, String poiId) {
        this.name = name;
        this.coordinate = coordinate;
    }

    public String getName() {
        return name;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }
}
