/* Stand-in for the AMap SDK's my-location style (no registry serves the SDK): the location
   type (the icon and accuracy circle are not drawn here, so not kept) (0 shows the position only, 1 moves the camera to the
   first fix, 2 and above keep the camera on each fix). */
package com.amap.api.maps.model;

public class MyLocationStyle {

    private int myLocationType = 4;

    public MyLocationStyle() {
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }
}
