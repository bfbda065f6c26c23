/* Stand-in for the AMap SDK's my-location style: the location type (0 shows the position only, 1
   moves the camera to the first fix, 2 and above keep the camera on each fix); the icon and
   accuracy circle are not drawn here, so not kept. */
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
