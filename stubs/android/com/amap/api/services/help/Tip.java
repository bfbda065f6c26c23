/* Stand-in for the AMap search SDK's input tip: a suggested
 * place's point and address. The stand-in gives no tips, so none is made here. */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private LatLonPoint point;
    private String address;

    public LatLonPoint getPoint() {
        return point;
    }

    public String getAddress() {
        return address;
    }
}
