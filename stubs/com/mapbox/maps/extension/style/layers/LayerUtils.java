// Plain stand-in for the Mapbox Maps SDK v10 (not served): LayerUtils, adds and finds layers of a style.
package com.mapbox.maps.extension.style.layers;

import com.mapbox.maps.LayerPosition;
import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.extension.style.StyleInterface;

public final class LayerUtils {
    private LayerUtils() {
    }

    public static Layer getLayer(StyleInterface style, String layerId) {
        return style.getStyleLayerObject(layerId);
    }

    public static void addLayer(StyleInterface style, StyleContract.StyleLayerExtension layer) {
        layer.bindTo(style, null);
    }

    public static void addLayerAbove(StyleInterface style, StyleContract.StyleLayerExtension layer, String above) {
        layer.bindTo(style, new LayerPosition(above, null, null));
    }

    public static void addLayerBelow(StyleInterface style, StyleContract.StyleLayerExtension layer, String below) {
        layer.bindTo(style, new LayerPosition(null, below, null));
    }

    public static void addLayerAt(StyleInterface style, StyleContract.StyleLayerExtension layer, Integer at) {
        layer.bindTo(style, new LayerPosition(null, null, at));
    }

    /** Like addLayer; the layer is meant to stay across style reloads. */
    public static void addPersistentLayer(StyleInterface style, StyleContract.StyleLayerExtension layer) {
        layer.bindTo(style, null);
    }

    public static void addPersistentLayer(StyleInterface style, StyleContract.StyleLayerExtension layer, LayerPosition position) {
        layer.bindTo(style, position);
    }
}
