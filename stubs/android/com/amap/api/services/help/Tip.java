/* Stand-in for the AMap search SDK's input tip (no registry serves the SDK): a holder for a
 * suggested place's point and address. */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private final LatLonPoint point;
    private final String address;

    public Tip(LatLonPoint point, String address) {
        this.point = point;
        this.address = address == null ? "" : address;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public String getAddress() {
        return address;
    }
}
