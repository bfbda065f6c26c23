/* Stand-in for the AMap SDK's tile overlay options (no registry serves the SDK). */
package com.amap.api.maps.model;

public class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.tileProvider = provider;
        return this;
    }
}
