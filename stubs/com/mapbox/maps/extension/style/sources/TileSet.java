// Plain stand-in for the Mapbox Maps SDK v10 (not served): TileSet, a TileJSON description of tile URLs.
package com.mapbox.maps.extension.style.sources;

import com.mapbox.maps.extension.style.sources.generated.Scheme;

import java.util.List;

public class TileSet {
    private final String tilejson;
    private final List<String> tiles;
    private final Scheme scheme;
    private final Long minZoom;
    private final Long maxZoom;
    private final String attribution;

    private TileSet(Builder b) {
        tilejson = b.tilejson;
        tiles = b.tiles;
        scheme = b.scheme;
        minZoom = b.minZoom;
        maxZoom = b.maxZoom;
        attribution = b.attribution;
    }

    public String getTilejson() {
        return tilejson;
    }

    public List<String> getTiles() {
        return tiles;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public Long getMinZoom() {
        return minZoom;
    }

    public Long getMaxZoom() {
        return maxZoom;
    }

    public String getAttribution() {
        return attribution;
    }

    public static class Builder {
        private final String tilejson;
        private final List<String> tiles;
        private Scheme scheme = Scheme.XYZ;
        private Long minZoom;
        private Long maxZoom;
        private String attribution;

        public Builder(String tilejson, List<String> tiles) {
            this.tilejson = tilejson;
            this.tiles = tiles;
        }

        public Builder scheme(Scheme scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder minZoom(long minZoom) {
            this.minZoom = minZoom;
            return this;
        }

        public Builder maxZoom(long maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }

        public Builder attribution(String attribution) {
            this.attribution = attribution;
            return this;
        }

        public TileSet build() {
            return new TileSet(this);
        }
    }
}
