// Plain stand-in for the Mapbox Maps SDK v10 (not served): how glyphs are drawn.
package com.mapbox.maps;

public enum GlyphsRasterizationMode {
    NO_GLYPHS_RASTERIZED_LOCALLY,
    IDEOGRAPHS_RASTERIZED_LOCALLY,
    ALL_GLYPHS_RASTERIZED_LOCALLY
}
