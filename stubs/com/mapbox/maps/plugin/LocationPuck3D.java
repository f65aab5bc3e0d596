// Plain stand-in for the Mapbox Maps SDK v10 (not served): LocationPuck3D, a 3D model as position marker.
package com.mapbox.maps.plugin;

import java.util.List;

public class LocationPuck3D extends LocationPuck {
    private final String modelUri;
    private final List<Float> position;
    private final float modelOpacity;
    private final List<Float> modelScale;
    private final String modelScaleExpression;
    private final List<Float> modelTranslation;
    private final List<Float> modelRotation;

    /**
     * Every argument is required here and the fields are final, whereas the SDK's LocationPuck3D
     * gives defaults to all but modelUri and lets its properties be reassigned.
     */
    public LocationPuck3D(String modelUri, List<Float> position, float modelOpacity, List<Float> modelScale,
                          String modelScaleExpression, List<Float> modelTranslation, List<Float> modelRotation) {
        this.modelUri = modelUri;
        this.position = position;
        this.modelOpacity = modelOpacity;
        this.modelScale = modelScale;
        this.modelScaleExpression = modelScaleExpression;
        this.modelTranslation = modelTranslation;
        this.modelRotation = modelRotation;
    }

    public String getModelUri() {
        return modelUri;
    }

    public List<Float> getPosition() {
        return position;
    }

    public float getModelOpacity() {
        return modelOpacity;
    }

    public List<Float> getModelScale() {
        return modelScale;
    }

    public String getModelScaleExpression() {
        return modelScaleExpression;
    }

    public List<Float> getModelTranslation() {
        return modelTranslation;
    }

    public List<Float> getModelRotation() {
        return modelRotation;
    }
}
