// Plain stand-in for the Mapbox Maps SDK v10 (not served): RasterDemSource, a source of elevation tiles; holds its properties.
package com.mapbox.maps.extension.style.sources.generated;

import com.mapbox.maps.extension.style.sources.Source;
import com.mapbox.maps.extension.style.sources.TileSet;

import java.util.List;
import java.util.Map;

public class RasterDemSource extends Source {
    public RasterDemSource(Builder builder) {
        super(builder.sourceId);
        properties.putAll(builder.properties);
    }

    @Override
    public String getType() {
        return "raster-dem";
    }

    public RasterDemSource url(String value) {
        setProperty("url", value);
        return this;
    }

    public RasterDemSource tiles(List<String> value) {
        setProperty("tiles", value);
        return this;
    }

    public RasterDemSource tileSet(TileSet value) {
        setProperty("tileSet", value);
        return this;
    }

    public RasterDemSource tileSize(long value) {
        setProperty("tileSize", value);
        return this;
    }

    public RasterDemSource minzoom(long value) {
        setProperty("minzoom", value);
        return this;
    }

    public RasterDemSource maxzoom(long value) {
        setProperty("maxzoom", value);
        return this;
    }

    public RasterDemSource attribution(String value) {
        setProperty("attribution", value);
        return this;
    }

    /**
     * This stub's builder sets only url, tiles, tileSet, tileSize, the zoom range and attribution,
     * whereas the SDK's builder also offers options such as bounds and encoding.
     */
    public static class Builder {
        private final String sourceId;
        private final Map<String, Object> properties = new java.util.LinkedHashMap<>();

        public Builder(String sourceId) {
            this.sourceId = sourceId;
        }

        public Builder url(String value) {
            properties.put("url", value);
            return this;
        }

        public Builder tiles(List<String> value) {
            properties.put("tiles", value);
            return this;
        }

        public Builder tileSet(TileSet value) {
            properties.put("tileSet", value);
            return this;
        }

        public Builder tileSize(long value) {
            properties.put("tileSize", value);
            return this;
        }

        public Builder minzoom(long value) {
            properties.put("minzoom", value);
            return this;
        }

        public Builder maxzoom(long value) {
            properties.put("maxzoom", value);
            return this;
        }

        public Builder attribution(String value) {
            properties.put("attribution", value);
            return this;
        }

        public RasterDemSource build() {
            return new RasterDemSource(this);
        }
    }
}
