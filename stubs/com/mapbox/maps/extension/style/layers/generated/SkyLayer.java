// Plain stand-in for the Mapbox Maps SDK v10 (not served): SkyLayer, the sky above the horizon of a pitched map; holds its properties.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.*;

import java.util.List;

public class SkyLayer extends Layer {
    public SkyLayer(String layerId) {
        super(layerId, null);
    }

    @Override
    public SkyLayer visibility(Visibility visibility) {
        super.visibility(visibility);
        return this;
    }

    @Override
    public SkyLayer minZoom(double minZoom) {
        super.minZoom(minZoom);
        return this;
    }

    @Override
    public SkyLayer maxZoom(double maxZoom) {
        super.maxZoom(maxZoom);
        return this;
    }

    @Override
    public String getType() {
        return "sky";
    }

    public SkyLayer skyType(SkyType skyType) {
        setProperty("sky-type", skyType);
        return this;
    }

    public SkyLayer skyType(Expression skyType) {
        setProperty("sky-type", skyType);
        return this;
    }

    /**
     * Like every getter in this class, this returns the stored object as it is, such as a SkyType
     * or an Expression. The SDK's getters are typed instead, with separate getters for the
     * expression forms.
     */
    public Object getSkyType() {
        return getProperty("sky-type");
    }

    public SkyLayer skyGradient(Expression skyGradient) {
        setProperty("sky-gradient", skyGradient);
        return this;
    }

    public Object getSkyGradient() {
        return getProperty("sky-gradient");
    }

    public SkyLayer skyGradientRadius(double skyGradientRadius) {
        setProperty("sky-gradient-radius", skyGradientRadius);
        return this;
    }

    public SkyLayer skyGradientRadius(Expression skyGradientRadius) {
        setProperty("sky-gradient-radius", skyGradientRadius);
        return this;
    }

    public Object getSkyGradientRadius() {
        return getProperty("sky-gradient-radius");
    }

    public SkyLayer skyGradientCenter(List<Double> skyGradientCenter) {
        setProperty("sky-gradient-center", skyGradientCenter);
        return this;
    }

    public SkyLayer skyGradientCenter(Expression skyGradientCenter) {
        setProperty("sky-gradient-center", skyGradientCenter);
        return this;
    }

    public Object getSkyGradientCenter() {
        return getProperty("sky-gradient-center");
    }

    public SkyLayer skyAtmosphereColor(int skyAtmosphereColor) {
        setProperty("sky-atmosphere-color", skyAtmosphereColor);
        return this;
    }

    public SkyLayer skyAtmosphereColor(String skyAtmosphereColor) {
        setProperty("sky-atmosphere-color", skyAtmosphereColor);
        return this;
    }

    public SkyLayer skyAtmosphereColor(Expression skyAtmosphereColor) {
        setProperty("sky-atmosphere-color", skyAtmosphereColor);
        return this;
    }

    public Object getSkyAtmosphereColor() {
        return getProperty("sky-atmosphere-color");
    }

    public SkyLayer skyAtmosphereHaloColor(int skyAtmosphereHaloColor) {
        setProperty("sky-atmosphere-halo-color", skyAtmosphereHaloColor);
        return this;
    }

    public SkyLayer skyAtmosphereHaloColor(String skyAtmosphereHaloColor) {
        setProperty("sky-atmosphere-halo-color", skyAtmosphereHaloColor);
        return this;
    }

    public SkyLayer skyAtmosphereHaloColor(Expression skyAtmosphereHaloColor) {
        setProperty("sky-atmosphere-halo-color", skyAtmosphereHaloColor);
        return this;
    }

    public Object getSkyAtmosphereHaloColor() {
        return getProperty("sky-atmosphere-halo-color");
    }

    public SkyLayer skyAtmosphereSun(List<Double> skyAtmosphereSun) {
        setProperty("sky-atmosphere-sun", skyAtmosphereSun);
        return this;
    }

    public SkyLayer skyAtmosphereSun(Expression skyAtmosphereSun) {
        setProperty("sky-atmosphere-sun", skyAtmosphereSun);
        return this;
    }

    public Object getSkyAtmosphereSun() {
        return getProperty("sky-atmosphere-sun");
    }

    public SkyLayer skyAtmosphereSunIntensity(double skyAtmosphereSunIntensity) {
        setProperty("sky-atmosphere-sun-intensity", skyAtmosphereSunIntensity);
        return this;
    }

    public SkyLayer skyAtmosphereSunIntensity(Expression skyAtmosphereSunIntensity) {
        setProperty("sky-atmosphere-sun-intensity", skyAtmosphereSunIntensity);
        return this;
    }

    public Object getSkyAtmosphereSunIntensity() {
        return getProperty("sky-atmosphere-sun-intensity");
    }

    public SkyLayer skyOpacity(double skyOpacity) {
        setProperty("sky-opacity", skyOpacity);
        return this;
    }

    public SkyLayer skyOpacity(Expression skyOpacity) {
        setProperty("sky-opacity", skyOpacity);
        return this;
    }

    public Object getSkyOpacity() {
        return getProperty("sky-opacity");
    }
}
