// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. StylePackLoadOptions, how a style pack is stored.
package com.mapbox.maps;

import com.mapbox.bindgen.Value;

public class StylePackLoadOptions {
    private final GlyphsRasterizationMode glyphsRasterizationMode;
    private final Value metadata;
    private final boolean acceptExpired;

    private StylePackLoadOptions(Builder b) {
        glyphsRasterizationMode = b.glyphsRasterizationMode;
        metadata = b.metadata;
        acceptExpired = b.acceptExpired;
    }

    public GlyphsRasterizationMode getGlyphsRasterizationMode() {
        return glyphsRasterizationMode;
    }

    public Value getMetadata() {
        return metadata;
    }

    public boolean getAcceptExpired() {
        return acceptExpired;
    }

    public static class Builder {
        private GlyphsRasterizationMode glyphsRasterizationMode;
        private Value metadata;
        private boolean acceptExpired;

        public Builder glyphsRasterizationMode(GlyphsRasterizationMode mode) {
            this.glyphsRasterizationMode = mode;
            return this;
        }

        public Builder metadata(Value metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder acceptExpired(boolean acceptExpired) {
            this.acceptExpired = acceptExpired;
            return this;
        }

        public StylePackLoadOptions build() {
            return new StylePackLoadOptions(this);
        }
    }
}
