/* Stand-in for the AMap SDK's camera update: a change the map
   applies to its current camera position. Built by CameraUpdateFactory. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera position this update leads to from the map's current state. */
    abstract CameraPosition apply(AMap map);
}
