// Plain stand-in for the Mapbox Maps SDK v10 (not served): GeoJsonSource, a source of GeoJSON features; keeps the
// data it was given so it can be read back.
package com.mapbox.maps.extension.style.sources.generated;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.maps.extension.style.sources.Source;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeoJsonSource extends Source {
    public GeoJsonSource(Builder builder) {
        super(builder.sourceId);
        properties.putAll(builder.properties);
    }

    @Override
    public String getType() {
        return "geojson";
    }

    /**
     * Source.setProperty only puts the data into the properties map, even after bindTo has added
     * this source to a style. The SDK's setter also sends the new data to the style the source was
     * added to.
     */
    public GeoJsonSource featureCollection(FeatureCollection value) {
        setProperty("data", value);
        return this;
    }

    public GeoJsonSource feature(Feature value) {
        setProperty("data", value);
        return this;
    }

    public GeoJsonSource geometry(Geometry value) {
        setProperty("data", value);
        return this;
    }

    public GeoJsonSource data(String value) {
        setProperty("data", value);
        return this;
    }

    public GeoJsonSource url(String value) {
        setProperty("data", value);
        return this;
    }

    /** The data last given: a FeatureCollection, Feature, Geometry or JSON/URL string. */
    public Object getData() {
        return getProperty("data");
    }

    public static class Builder {
        private final String sourceId;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder(String sourceId) {
            this.sourceId = sourceId;
        }

        public Builder featureCollection(FeatureCollection value) {
            properties.put("data", value);
            return this;
        }

        public Builder feature(Feature value) {
            properties.put("data", value);
            return this;
        }

        public Builder geometry(Geometry value) {
            properties.put("data", value);
            return this;
        }

        public Builder data(String value) {
            properties.put("data", value);
            return this;
        }

        public Builder url(String value) {
            properties.put("data", value);
            return this;
        }

        public Builder cluster(boolean value) {
            properties.put("cluster", value);
            return this;
        }

        public Builder clusterRadius(long value) {
            properties.put("clusterRadius", value);
            return this;
        }

        public Builder clusterMaxZoom(long value) {
            properties.put("clusterMaxZoom", value);
            return this;
        }

        public Builder maxzoom(long value) {
            properties.put("maxzoom", value);
            return this;
        }

        public Builder lineMetrics(boolean value) {
            properties.put("lineMetrics", value);
            return this;
        }

        public Builder tolerance(double value) {
            properties.put("tolerance", value);
            return this;
        }

        public GeoJsonSource build() {
            return new GeoJsonSource(this);
        }
    }
}
