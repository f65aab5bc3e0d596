// Plain stand-in for the Mapbox Maps SDK v10 (not served): Style, a loaded style that keeps the sources, layers,
// images and terrain added to it, in order (nothing is rendered).
package com.mapbox.maps;

import android.graphics.Bitmap;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.None;
import com.mapbox.maps.extension.style.StyleInterface;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style implements StyleInterface {
    public static final String MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11";
    public static final String OUTDOORS = "mapbox://styles/mapbox/outdoors-v11";
    public static final String LIGHT = "mapbox://styles/mapbox/light-v10";
    public static final String DARK = "mapbox://styles/mapbox/dark-v10";
    public static final String SATELLITE = "mapbox://styles/mapbox/satellite-v9";
    public static final String SATELLITE_STREETS = "mapbox://styles/mapbox/satellite-streets-v11";

    /** Told once a style has loaded. */
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final String styleUri;
    private final String styleJson;
    private final float pixelRatio;
    /**
     * Only objects added through this class are known. A style loaded by URI or JSON starts with
     * no layers or sources here, while the SDK also lists the style's own.
     */
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private Object terrain;
    private boolean valid = true;

    public Style(String styleUri, String styleJson, float pixelRatio) {
        this.styleUri = styleUri;
        this.styleJson = styleJson;
        this.pixelRatio = pixelRatio;
    }

    public String getStyleURI() {
        return styleUri;
    }

    /**
     * Null for a style loaded by URI, since nothing is fetched. The SDK returns the loaded style's
     * JSON.
     */
    public String getStyleJSON() {
        return styleJson;
    }

    public boolean isValid() {
        return valid;
    }

    /** Called when another style replaces this one. */
    void invalidate() {
        valid = false;
    }

    private static Expected<String, None> ok() {
        return Expected.ofValue(None.getInstance());
    }

    @Override
    public Expected<String, None> addImage(String imageId, Bitmap bitmap) {
        images.put(imageId, bitmap);
        return ok();
    }

    @Override
    public boolean hasStyleImage(String imageId) {
        return images.containsKey(imageId);
    }

    @Override
    public Bitmap getStyleImage(String imageId) {
        return images.get(imageId);
    }

    @Override
    public Expected<String, None> removeStyleImage(String imageId) {
        return images.remove(imageId) != null ? ok() : Expected.ofError("Image " + imageId + " is not in style");
    }

    @Override
    public boolean styleSourceExists(String sourceId) {
        return sources.containsKey(sourceId);
    }

    @Override
    public boolean styleLayerExists(String layerId) {
        return indexOfLayer(layerId) >= 0;
    }

    private int indexOfLayer(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getLayerId().equals(layerId)) return i;
        }
        return -1;
    }

    @Override
    public Expected<String, None> removeStyleLayer(String layerId) {
        int i = indexOfLayer(layerId);
        if (i < 0) return Expected.ofError("Layer " + layerId + " is not in style");
        layers.remove(i);
        return ok();
    }

    /** A source still used by a layer stays. */
    @Override
    public Expected<String, None> removeStyleSource(String sourceId) {
        if (!sources.containsKey(sourceId)) return Expected.ofError("Source " + sourceId + " is not in style");
        for (Layer l : layers) {
            if (sourceId.equals(l.getSourceId())) {
                return Expected.ofError("Source " + sourceId + " is in use by layer " + l.getLayerId());
            }
        }
        sources.remove(sourceId);
        return ok();
    }

    @Override
    public List<StyleObjectInfo> getStyleLayers() {
        List<StyleObjectInfo> list = new ArrayList<>();
        for (Layer l : layers) list.add(new StyleObjectInfo(l.getLayerId(), l.getType()));
        return list;
    }

    @Override
    public List<StyleObjectInfo> getStyleSources() {
        List<StyleObjectInfo> list = new ArrayList<>();
        for (Source s : sources.values()) list.add(new StyleObjectInfo(s.getSourceId(), s.getType()));
        return list;
    }

    @Override
    public Expected<String, None> addStyleSourceObject(Source source) {
        if (sources.containsKey(source.getSourceId())) {
            return Expected.ofError("Source " + source.getSourceId() + " already exists");
        }
        sources.put(source.getSourceId(), source);
        return ok();
    }

    @Override
    public Source getStyleSourceObject(String sourceId) {
        return sources.get(sourceId);
    }

    @Override
    public Expected<String, None> addStyleLayerObject(Layer layer, LayerPosition position) {
        if (styleLayerExists(layer.getLayerId())) {
            return Expected.ofError("Layer " + layer.getLayerId() + " already exists");
        }
        int index = layers.size();
        if (position != null) {
            if (position.getAt() != null) {
                index = Math.max(0, Math.min(layers.size(), position.getAt()));
            } else if (position.getBelow() != null) {
                int i = indexOfLayer(position.getBelow());
                if (i < 0) return Expected.ofError("Layer " + position.getBelow() + " is not in style");
                index = i;
            } else if (position.getAbove() != null) {
                int i = indexOfLayer(position.getAbove());
                if (i < 0) return Expected.ofError("Layer " + position.getAbove() + " is not in style");
                index = i + 1;
            }
        }
        layers.add(index, layer);
        return ok();
    }

    @Override
    public Layer getStyleLayerObject(String layerId) {
        int i = indexOfLayer(layerId);
        return i < 0 ? null : layers.get(i);
    }

    @Override
    public void setStyleTerrainObject(Object terrain) {
        this.terrain = terrain;
    }

    @Override
    public Object getStyleTerrainObject() {
        return terrain;
    }

    @Override
    public float getPixelRatio() {
        return pixelRatio;
    }
}
