/* Stand-in for the AMap SDK's tile source of a tile overlay. */
package com.amap.api.maps.model;

public interface TileProvider {
}
