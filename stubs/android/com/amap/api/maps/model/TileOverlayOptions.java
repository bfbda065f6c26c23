/* Stand-in for the AMap SDK's tile overlay options (no registry serves the SDK). */
package com.amap.api.maps.model;

public class TileOverlayOptions {

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        return this;
    }
}
