/* Stand-in for the AMap search SDK's sub-place of a POI (no registry serves the SDK): a holder.
 * The stand-in PoiSearch finds no sub-places, so only code that builds its own uses this. */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;

public class SubPoiItem {
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String subName;
    private final String snippet;

    public SubPoiItem(LatLonPoint latLonPoint, String title, String subName, String snippet) {
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.subName = subName;
        this.snippet = snippet;
    }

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
