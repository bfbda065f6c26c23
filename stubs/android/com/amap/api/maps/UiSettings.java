/* Stand-in for the AMap SDK's map UI settings: the switches of the built-in controls, which this
   stand-in does not draw, so it keeps none of them. */
package com.amap.api.maps;

public class UiSettings {

    UiSettings() {
    }

    /**
     * The AMap SDK shows or hides these controls; these setters keep nothing.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
