// Plain stand-in for the Mapbox Maps SDK v10 (not served): Terrain, 3D relief from a raster DEM source.
package com.mapbox.maps.extension.style.terrain.generated;

import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.extension.style.StyleInterface;
import com.mapbox.maps.extension.style.expressions.generated.Expression;

public class Terrain implements StyleContract.StyleTerrainExtension {
    private final String sourceId;
    private Object exaggeration = 1.0;

    public Terrain(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Terrain exaggeration(double exaggeration) {
        this.exaggeration = exaggeration;
        return this;
    }

    public Terrain exaggeration(Expression exaggeration) {
        this.exaggeration = exaggeration;
        return this;
    }

    public Object getExaggeration() {
        return exaggeration;
    }

    @Override
    public void bindTo(StyleInterface delegate) {
        delegate.setStyleTerrainObject(this);
    }
}
