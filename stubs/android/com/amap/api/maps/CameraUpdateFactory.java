/* Stand-in for the AMap SDK's camera update factory: centre and
   zoom changes, and fitting a box into the map view minus paddings (Web Mercator). */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(AMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(latLng, map.clampZoom(zoom), c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate changeLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(AMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    /** Fits the box into the view area left after the paddings (pixels); the box is centred in that area. */
    public static CameraUpdate newLatLngBoundsRect(final LatLngBounds bounds, final int paddingLeft,
            final int paddingRight, final int paddingTop, final int paddingBottom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(AMap map) {
                CameraPosition c = map.getCameraPosition();
                if (bounds == null || bounds.southwest == null || bounds.northeast == null) {
                    return c;
                }
                // box in world pixels at zoom 0
                double size0 = Projection.worldSize(0);
                double west = Projection.worldX(bounds.southwest.longitude, size0);
                double east = Projection.worldX(bounds.northeast.longitude, size0);
                if (east < west) {
                    east += size0;
                }
                double north = Projection.worldY(bounds.northeast.latitude, size0);
                double south = Projection.worldY(bounds.southwest.latitude, size0);
                int w = map.viewWidth();
                int h = map.viewHeight();
                double availW = w - paddingLeft - paddingRight;
                double availH = h - paddingTop - paddingBottom;
                float zoom;
                if (availW <= 0 || availH <= 0) {
                    zoom = c.zoom;
                } else {
                    double zx = east > west ? log2(availW / (east - west)) : Double.POSITIVE_INFINITY;
                    double zy = south > north ? log2(availH / (south - north)) : Double.POSITIVE_INFINITY;
                    double z = Math.min(zx, zy);
                    zoom = map.clampZoom(Double.isInfinite(z) ? Float.MAX_VALUE : (float) z);
                }
                // put the box centre at the centre of the padded area
                double scale = Math.pow(2, zoom);
                double size = size0 * scale;
                double cx = (west + east) / 2 * scale - (paddingLeft - paddingRight) / 2.0;
                double cy = (north + south) / 2 * scale - (paddingTop - paddingBottom) / 2.0;
                LatLng target = new LatLng(Projection.latitude(cy, size), Projection.longitude(cx, size));
                return new CameraPosition(target, zoom, c.tilt, c.bearing);
            }
        };
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
