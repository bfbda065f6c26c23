/* Stand-in for the AMap SDK's tile source of a tile overlay (no registry serves the SDK). */
package com.amap.api.maps.model;

public interface TileProvider {
}
