/* Stand-in for the AMap SDK's heat-map tile source: built from weighted points (at least one);
   nothing is drawn here, so neither they nor the radius are kept. */
package com.amap.api.maps.model;

import java.util.Collection;

public class HeatmapTileProvider implements TileProvider {

    private HeatmapTileProvider() {
    }

    public static class Builder {
        private Collection<WeightedLatLng> data;

        public Builder() {
        }

        public Builder weightedData(Collection<WeightedLatLng> data) {
            this.data = data;
            return this;
        }

        public Builder radius(int radius) {
            return this;
        }

        public HeatmapTileProvider build() {
            if (data == null || data.isEmpty()) {
                throw new IllegalArgumentException("no heat-map data");
            }
            return new HeatmapTileProvider();
        }
    }
}
