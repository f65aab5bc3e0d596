// Plain stand-in for the Mapbox Maps SDK v10 (not served): StyleExtensionImpl, a style URI plus parts to add.
package com.mapbox.maps.extension.style;

import java.util.ArrayList;
import java.util.List;

public class StyleExtensionImpl implements StyleContract.StyleExtension {
    private final String style;
    private final List<StyleContract.StyleSourceExtension> sources;
    private final List<StyleContract.StyleLayerExtension> layers;
    private final List<StyleContract.StyleImageExtension> images;
    private final StyleContract.StyleTerrainExtension terrain;

    private StyleExtensionImpl(Builder b) {
        style = b.style;
        sources = b.sources;
        layers = b.layers;
        images = b.images;
        terrain = b.terrain;
    }

    @Override
    public String getStyle() {
        return style;
    }

    @Override
    public List<StyleContract.StyleSourceExtension> getSources() {
        return sources;
    }

    @Override
    public List<StyleContract.StyleLayerExtension> getLayers() {
        return layers;
    }

    @Override
    public List<StyleContract.StyleImageExtension> getImages() {
        return images;
    }

    @Override
    public StyleContract.StyleTerrainExtension getTerrain() {
        return terrain;
    }

    public static class Builder {
        private final String style;
        private final List<StyleContract.StyleSourceExtension> sources = new ArrayList<>();
        private final List<StyleContract.StyleLayerExtension> layers = new ArrayList<>();
        private final List<StyleContract.StyleImageExtension> images = new ArrayList<>();
        private StyleContract.StyleTerrainExtension terrain;

        public Builder(String style) {
            this.style = style;
        }

        public void addSource(StyleContract.StyleSourceExtension source) {
            sources.add(source);
        }

        public void addLayer(StyleContract.StyleLayerExtension layer) {
            layers.add(layer);
        }

        public void addImage(StyleContract.StyleImageExtension image) {
            images.add(image);
        }

        public void setTerrain(StyleContract.StyleTerrainExtension terrain) {
            this.terrain = terrain;
        }

        public StyleExtensionImpl build() {
            return new StyleExtensionImpl(this);
        }
    }
}
