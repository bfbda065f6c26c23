/* Stand-in for the AMap SDK's weighted heat-map point (no registry serves the SDK). */
package com.amap.api.maps.model;

public class WeightedLatLng {

    public final LatLng latLng;
    public final double intensity;

    public WeightedLatLng(LatLng latLng, double intensity) {
        this.latLng = latLng;
        this.intensity = intensity;
    }
}
