/* Stand-in for the AMap search SDK's sub-place of a POI: a holder.
 * The stand-in PoiSearch finds no sub-places, so none is made here. */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;

public class SubPoiItem {
    private LatLonPoint latLonPoint;
    private String title;
    private String subName;
    private String snippet;

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getSubName() {
        return subName;
    }

    public String getSnippet() {
        return snippet;
    }
}
