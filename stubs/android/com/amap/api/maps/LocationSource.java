/* Stand-in for the AMap SDK's location source: the map activates
   its source when my-location is enabled and deactivates it when disabled or destroyed; the
   source reports fixes through the listener it was given. */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
