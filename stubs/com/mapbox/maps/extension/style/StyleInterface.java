// Plain stand-in for the Mapbox Maps SDK v10 (not served): StyleInterface, what a loaded style offers. Layers,
// sources, images and terrain are kept as objects (there is no renderer).
package com.mapbox.maps.extension.style;

import android.graphics.Bitmap;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.None;
import com.mapbox.maps.LayerPosition;
import com.mapbox.maps.StyleObjectInfo;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.sources.Source;

import java.util.List;

public interface StyleInterface {
    Expected<String, None> addImage(String imageId, Bitmap bitmap);

    boolean hasStyleImage(String imageId);

    Bitmap getStyleImage(String imageId);

    Expected<String, None> removeStyleImage(String imageId);

    boolean styleSourceExists(String sourceId);

    boolean styleLayerExists(String layerId);

    Expected<String, None> removeStyleLayer(String layerId);

    Expected<String, None> removeStyleSource(String sourceId);

    List<StyleObjectInfo> getStyleLayers();

    List<StyleObjectInfo> getStyleSources();

    /** Adds a source; a source id already in the style is an error. */
    Expected<String, None> addStyleSourceObject(Source source);

    Source getStyleSourceObject(String sourceId);

    /** Adds a layer at the position (null: on top); a layer id already in the style is an error. */
    Expected<String, None> addStyleLayerObject(Layer layer, LayerPosition position);

    Layer getStyleLayerObject(String layerId);

    void setStyleTerrainObject(Object terrain);

    Object getStyleTerrainObject();

    float getPixelRatio();
}
