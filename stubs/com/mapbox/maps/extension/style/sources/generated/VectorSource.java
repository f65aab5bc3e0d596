// Plain stand-in for the Mapbox Maps SDK v10 (not served): VectorSource, a source of vector tiles; holds its properties.
package com.mapbox.maps.extension.style.sources.generated;

import com.mapbox.maps.extension.style.sources.Source;
import com.mapbox.maps.extension.style.sources.TileSet;

import java.util.List;
import java.util.Map;

public class VectorSource extends Source {
    public VectorSource(Builder builder) {
        super(builder.sourceId);
        properties.putAll(builder.properties);
    }

    @Override
    public String getType() {
        return "vector";
    }

    public VectorSource url(String value) {
        setProperty("url", value);
        return this;
    }

    public VectorSource tiles(List<String> value) {
        setProperty("tiles", value);
        return this;
    }

    public VectorSource tileSet(TileSet value) {
        setProperty("tileSet", value);
        return this;
    }

    public VectorSource minzoom(long value) {
        setProperty("minzoom", value);
        return this;
    }

    public VectorSource maxzoom(long value) {
        setProperty("maxzoom", value);
        return this;
    }

    public VectorSource attribution(String value) {
        setProperty("attribution", value);
        return this;
    }

    /**
     * This stub's builder sets only url, tiles, tileSet, the zoom range and attribution, whereas
     * the SDK's builder also offers options such as bounds and scheme.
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

        public VectorSource build() {
            return new VectorSource(this);
        }
    }
}
