/* Stand-in for the AMap SDK's weighted heat-map point: taken, not
   kept, as the heat map is not drawn here. */
package com.amap.api.maps.model;

public class WeightedLatLng {

    public WeightedLatLng(LatLng latLng, double intensity) {
    }
}
