// Plain stand-in for the Mapbox Maps SDK v10 (not served): MapOptions, the map's pixel ratio and glyph settings.
package com.mapbox.maps;

/**
 * Holds only three settings; the SDK's MapOptions also carries others, such as orientation and
 * size, which this stub has no fields for.
 */
public class MapOptions {
    private final float pixelRatio;
    private final GlyphsRasterizationMode glyphsRasterizationMode;
    private final boolean crossSourceCollisions;

    private MapOptions(Builder b) {
        pixelRatio = b.pixelRatio;
        glyphsRasterizationMode = b.glyphsRasterizationMode;
        crossSourceCollisions = b.crossSourceCollisions;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }

    public GlyphsRasterizationMode getGlyphsRasterizationMode() {
        return glyphsRasterizationMode;
    }

    public boolean getCrossSourceCollisions() {
        return crossSourceCollisions;
    }

    public Builder toBuilder() {
        return new Builder().pixelRatio(pixelRatio).glyphsRasterizationMode(glyphsRasterizationMode)
                .crossSourceCollisions(crossSourceCollisions);
    }

    public static class Builder {
        private float pixelRatio = 1f;
        private GlyphsRasterizationMode glyphsRasterizationMode = GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY;
        private boolean crossSourceCollisions = true;

        public Builder pixelRatio(float pixelRatio) {
            this.pixelRatio = pixelRatio;
            return this;
        }

        public Builder glyphsRasterizationMode(GlyphsRasterizationMode mode) {
            this.glyphsRasterizationMode = mode;
            return this;
        }

        public Builder crossSourceCollisions(boolean enabled) {
            this.crossSourceCollisions = enabled;
            return this;
        }

        public MapOptions build() {
            return new MapOptions(this);
        }
    }
}
