/* Stand-in for the AMap search SDK's point of interest: a holder
 * for one place found by the stand-in PoiSearch (title = name, snippet = address). */
package com.amap.api.services.core;

import com.amap.api.services.poisearch.SubPoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiItem {
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;
    private final List<SubPoiItem> subPois = new ArrayList<SubPoiItem>();

    /**
     * The SDK's PoiItem constructor also takes a POI id as its first argument; this stub keeps no
     * id.
     */
    public PoiItem(LatLonPoint latLonPoint, String title, String snippet) {
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The stand-in search finds no sub-places, so this list stays empty (never null). */
    public List<SubPoiItem> getSubPois() {
        return subPois;
    }
}
