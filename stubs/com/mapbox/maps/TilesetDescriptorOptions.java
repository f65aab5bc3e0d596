// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TilesetDescriptorOptions, the style and zoom range of tiles to store.
package com.mapbox.maps;

public class TilesetDescriptorOptions {
    private final String styleURI;
    private final byte minZoom;
    private final byte maxZoom;
    private final float pixelRatio;

    private TilesetDescriptorOptions(Builder b) {
        styleURI = b.styleURI;
        minZoom = b.minZoom;
        maxZoom = b.maxZoom;
        pixelRatio = b.pixelRatio;
    }

    public String getStyleURI() {
        return styleURI;
    }

    public byte getMinZoom() {
        return minZoom;
    }

    public byte getMaxZoom() {
        return maxZoom;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }

    public static class Builder {
        private String styleURI;
        private byte minZoom;
        private byte maxZoom;
        private float pixelRatio = 1f;

        public Builder styleURI(String styleURI) {
            this.styleURI = styleURI;
            return this;
        }

        public Builder minZoom(byte minZoom) {
            this.minZoom = minZoom;
            return this;
        }

        public Builder maxZoom(byte maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }

        public Builder pixelRatio(float pixelRatio) {
            this.pixelRatio = pixelRatio;
            return this;
        }

        public TilesetDescriptorOptions build() {
            if (styleURI == null) throw new IllegalArgumentException("styleURI must be set");
            return new TilesetDescriptorOptions(this);
        }
    }
}
