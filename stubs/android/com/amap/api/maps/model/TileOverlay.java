/* Stand-in for the AMap SDK's tile overlay: a layer on the map;
   remove() takes it off. */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class TileOverlay {

    private final AMap map;
    private boolean removed;

    /** Created by AMap.addTileOverlay. */
    public TileOverlay(AMap map, TileOverlayOptions options) {
        this.map = map;
    }

    public void remove() {
        if (!removed) {
            map.removeTileOverlay(this);
        }
    }

    /** Called by the map when the overlay leaves it (remove() or AMap.clear()). */
    public void markRemoved() {
        removed = true;
    }
}
