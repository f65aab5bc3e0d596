// Plain stand-in for the Mapbox Maps SDK v10 (not served): SymbolLayer, draws a source's icons and labels; holds its properties.
package com.mapbox.maps.extension.style.layers.generated;

import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.properties.generated.*;

import java.util.List;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    @Override
    public SymbolLayer visibility(Visibility visibility) {
        super.visibility(visibility);
        return this;
    }

    @Override
    public SymbolLayer minZoom(double minZoom) {
        super.minZoom(minZoom);
        return this;
    }

    @Override
    public SymbolLayer maxZoom(double maxZoom) {
        super.maxZoom(maxZoom);
        return this;
    }

    @Override
    public String getType() {
        return "symbol";
    }

    public SymbolLayer sourceLayer(String sourceLayer) {
        setProperty("source-layer", sourceLayer);
        return this;
    }

    public SymbolLayer filter(Expression filter) {
        setProperty("filter", filter);
        return this;
    }

    public SymbolLayer iconImage(String iconImage) {
        setProperty("icon-image", iconImage);
        return this;
    }

    public SymbolLayer iconImage(Expression iconImage) {
        setProperty("icon-image", iconImage);
        return this;
    }

    /**
     * Like every getter in this class, this returns the stored object as it is, such as a String
     * or an Expression. The SDK's getters are typed instead, with separate getters for the
     * expression forms.
     */
    public Object getIconImage() {
        return getProperty("icon-image");
    }

    public SymbolLayer iconAnchor(IconAnchor iconAnchor) {
        setProperty("icon-anchor", iconAnchor);
        return this;
    }

    public SymbolLayer iconAnchor(Expression iconAnchor) {
        setProperty("icon-anchor", iconAnchor);
        return this;
    }

    public Object getIconAnchor() {
        return getProperty("icon-anchor");
    }

    public SymbolLayer iconSize(double iconSize) {
        setProperty("icon-size", iconSize);
        return this;
    }

    public SymbolLayer iconSize(Expression iconSize) {
        setProperty("icon-size", iconSize);
        return this;
    }

    public Object getIconSize() {
        return getProperty("icon-size");
    }

    public SymbolLayer iconAllowOverlap(boolean iconAllowOverlap) {
        setProperty("icon-allow-overlap", iconAllowOverlap);
        return this;
    }

    public SymbolLayer iconAllowOverlap(Expression iconAllowOverlap) {
        setProperty("icon-allow-overlap", iconAllowOverlap);
        return this;
    }

    public Object getIconAllowOverlap() {
        return getProperty("icon-allow-overlap");
    }

    public SymbolLayer iconIgnorePlacement(boolean iconIgnorePlacement) {
        setProperty("icon-ignore-placement", iconIgnorePlacement);
        return this;
    }

    public SymbolLayer iconIgnorePlacement(Expression iconIgnorePlacement) {
        setProperty("icon-ignore-placement", iconIgnorePlacement);
        return this;
    }

    public Object getIconIgnorePlacement() {
        return getProperty("icon-ignore-placement");
    }

    public SymbolLayer iconRotate(double iconRotate) {
        setProperty("icon-rotate", iconRotate);
        return this;
    }

    public SymbolLayer iconRotate(Expression iconRotate) {
        setProperty("icon-rotate", iconRotate);
        return this;
    }

    public Object getIconRotate() {
        return getProperty("icon-rotate");
    }

    public SymbolLayer iconOffset(List<Double> iconOffset) {
        setProperty("icon-offset", iconOffset);
        return this;
    }

    public SymbolLayer iconOffset(Expression iconOffset) {
        setProperty("icon-offset", iconOffset);
        return this;
    }

    public Object getIconOffset() {
        return getProperty("icon-offset");
    }

    public SymbolLayer textField(String textField) {
        setProperty("text-field", textField);
        return this;
    }

    public SymbolLayer textField(Expression textField) {
        setProperty("text-field", textField);
        return this;
    }

    public Object getTextField() {
        return getProperty("text-field");
    }

    public SymbolLayer textSize(double textSize) {
        setProperty("text-size", textSize);
        return this;
    }

    public SymbolLayer textSize(Expression textSize) {
        setProperty("text-size", textSize);
        return this;
    }

    public Object getTextSize() {
        return getProperty("text-size");
    }

    public SymbolLayer textColor(int textColor) {
        setProperty("text-color", textColor);
        return this;
    }

    public SymbolLayer textColor(String textColor) {
        setProperty("text-color", textColor);
        return this;
    }

    public SymbolLayer textColor(Expression textColor) {
        setProperty("text-color", textColor);
        return this;
    }

    public Object getTextColor() {
        return getProperty("text-color");
    }

    public SymbolLayer textHaloColor(int textHaloColor) {
        setProperty("text-halo-color", textHaloColor);
        return this;
    }

    public SymbolLayer textHaloColor(String textHaloColor) {
        setProperty("text-halo-color", textHaloColor);
        return this;
    }

    public SymbolLayer textHaloColor(Expression textHaloColor) {
        setProperty("text-halo-color", textHaloColor);
        return this;
    }

    public Object getTextHaloColor() {
        return getProperty("text-halo-color");
    }

    public SymbolLayer textHaloWidth(double textHaloWidth) {
        setProperty("text-halo-width", textHaloWidth);
        return this;
    }

    public SymbolLayer textHaloWidth(Expression textHaloWidth) {
        setProperty("text-halo-width", textHaloWidth);
        return this;
    }

    public Object getTextHaloWidth() {
        return getProperty("text-halo-width");
    }

    public SymbolLayer textHaloBlur(double textHaloBlur) {
        setProperty("text-halo-blur", textHaloBlur);
        return this;
    }

    public SymbolLayer textHaloBlur(Expression textHaloBlur) {
        setProperty("text-halo-blur", textHaloBlur);
        return this;
    }

    public Object getTextHaloBlur() {
        return getProperty("text-halo-blur");
    }

    public SymbolLayer textAnchor(TextAnchor textAnchor) {
        setProperty("text-anchor", textAnchor);
        return this;
    }

    public SymbolLayer textAnchor(Expression textAnchor) {
        setProperty("text-anchor", textAnchor);
        return this;
    }

    public Object getTextAnchor() {
        return getProperty("text-anchor");
    }

    public SymbolLayer textOffset(List<Double> textOffset) {
        setProperty("text-offset", textOffset);
        return this;
    }

    public SymbolLayer textOffset(Expression textOffset) {
        setProperty("text-offset", textOffset);
        return this;
    }

    public Object getTextOffset() {
        return getProperty("text-offset");
    }

    public SymbolLayer textAllowOverlap(boolean textAllowOverlap) {
        setProperty("text-allow-overlap", textAllowOverlap);
        return this;
    }

    public SymbolLayer textAllowOverlap(Expression textAllowOverlap) {
        setProperty("text-allow-overlap", textAllowOverlap);
        return this;
    }

    public Object getTextAllowOverlap() {
        return getProperty("text-allow-overlap");
    }

    public SymbolLayer textIgnorePlacement(boolean textIgnorePlacement) {
        setProperty("text-ignore-placement", textIgnorePlacement);
        return this;
    }

    public SymbolLayer textIgnorePlacement(Expression textIgnorePlacement) {
        setProperty("text-ignore-placement", textIgnorePlacement);
        return this;
    }

    public Object getTextIgnorePlacement() {
        return getProperty("text-ignore-placement");
    }

    public SymbolLayer textMaxAngle(double textMaxAngle) {
        setProperty("text-max-angle", textMaxAngle);
        return this;
    }

    public SymbolLayer textMaxAngle(Expression textMaxAngle) {
        setProperty("text-max-angle", textMaxAngle);
        return this;
    }

    public Object getTextMaxAngle() {
        return getProperty("text-max-angle");
    }

    public SymbolLayer textPadding(double textPadding) {
        setProperty("text-padding", textPadding);
        return this;
    }

    public SymbolLayer textPadding(Expression textPadding) {
        setProperty("text-padding", textPadding);
        return this;
    }

    public Object getTextPadding() {
        return getProperty("text-padding");
    }

    public SymbolLayer textTranslate(List<Double> textTranslate) {
        setProperty("text-translate", textTranslate);
        return this;
    }

    public SymbolLayer textTranslate(Expression textTranslate) {
        setProperty("text-translate", textTranslate);
        return this;
    }

    public Object getTextTranslate() {
        return getProperty("text-translate");
    }

    /**
     * Only an Expression is accepted here. The SDK also has an overload that takes the
     * TextPitchAlignment enum.
     */
    public SymbolLayer textPitchAlignment(Expression textPitchAlignment) {
        setProperty("text-pitch-alignment", textPitchAlignment);
        return this;
    }

    public Object getTextPitchAlignment() {
        return getProperty("text-pitch-alignment");
    }

    /**
     * Only an Expression is accepted here. The SDK also has an overload that takes the
     * SymbolPlacement enum.
     */
    public SymbolLayer symbolPlacement(Expression symbolPlacement) {
        setProperty("symbol-placement", symbolPlacement);
        return this;
    }

    public Object getSymbolPlacement() {
        return getProperty("symbol-placement");
    }
}
