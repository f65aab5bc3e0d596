// Plain stand-in for the Mapbox Maps SDK v10 (not served): SourceUtils, adds and finds sources of a style.
package com.mapbox.maps.extension.style.sources;

import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.extension.style.StyleInterface;

public final class SourceUtils {
    private SourceUtils() {
    }

    public static void addSource(StyleInterface style, StyleContract.StyleSourceExtension source) {
        source.bindTo(style);
    }

    public static Source getSource(StyleInterface style, String sourceId) {
        return style.getStyleSourceObject(sourceId);
    }

    public static boolean removeSource(StyleInterface style, String sourceId) {
        return style.removeStyleSource(sourceId).isValue();
    }
}
