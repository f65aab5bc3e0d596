// Plain stand-in for the Mapbox Maps SDK v10 (not served): ImageSource, one image placed at four corners; holds its properties.
package com.mapbox.maps.extension.style.sources.generated;

import com.mapbox.maps.extension.style.sources.Source;
import com.mapbox.maps.extension.style.sources.TileSet;

import java.util.List;
import java.util.Map;

public class ImageSource extends Source {
    public ImageSource(Builder builder) {
        super(builder.sourceId);
        properties.putAll(builder.properties);
    }

    @Override
    public String getType() {
        return "image";
    }

    /**
     * Source.setProperty only records the URL in the properties map, even once the source is
     * bound. The SDK also updates the source in its style.
     */
    public ImageSource url(String value) {
        setProperty("url", value);
        return this;
    }

    public ImageSource coordinates(List<List<Double>> value) {
        setProperty("coordinates", value);
        return this;
    }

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

        public Builder coordinates(List<List<Double>> value) {
            properties.put("coordinates", value);
            return this;
        }

        public ImageSource build() {
            return new ImageSource(this);
        }
    }
}
