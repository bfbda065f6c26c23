/* Stand-in for the AMap SDK's heat-map tile source (no registry serves the SDK): keeps the
   weighted points and the blur radius (pixels) it was built with. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {

    private final List<WeightedLatLng> data;
    private final int radius;

    private HeatmapTileProvider(Builder builder) {
        this.data = Collections.unmodifiableList(new ArrayList<>(builder.data));
        this.radius = builder.radius;
    }



    public static class Builder {
        private Collection<WeightedLatLng> data;
        private int radius = 12;

        public Builder() {
        }

        public Builder weightedData(Collection<WeightedLatLng> data) {
            this.data = data;
            return this;
        }

        public Builder radius(int radius) {
            this.radius = radius;
            return this;
        }

        public HeatmapTileProvider build() {
            if (data == null || data.isEmpty()) {
                throw new IllegalArgumentException("no heat-map data");
            }
            return new HeatmapTileProvider(this);
        }
    }
}
