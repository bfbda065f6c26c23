/* Stand-in for the AMap search SDK's POI search result: one page of
 * places plus the query that produced it. */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {
    private final PoiSearch.Query query;
    private final ArrayList<PoiItem> pois;

    PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
        this.query = query;
        this.pois = pois;
    }

    public ArrayList<PoiItem> getPois() {
        return pois;
    }

    public PoiSearch.Query getQuery() {
        return query;
    }
}
