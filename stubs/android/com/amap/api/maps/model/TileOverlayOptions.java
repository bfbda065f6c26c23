/* Stand-in for the AMap SDK's tile overlay options. */
package com.amap.api.maps.model;

public class TileOverlayOptions {

    public TileOverlayOptions() {
    }

    /**
     * The provider is dropped in this stub; the SDK's options keep it, and the overlay draws its
     * tiles.
     */
    public TileOverlayOptions tileProvider(TileProvider provider) {
        return this;
    }
}
