package unnamed;

/**
 * Always reports HILLSHADING. The exaggeration is stored exactly as given.
 */
public class HillshadingLayer implements ValueSource2 {
    public final float exaggeration;
    public final OverlayImage source;
    public final ColorValue2 shadowColor;
    public final ColorValue2 highlightColor;

    public HillshadingLayer(HillshadeSource source, float maxExaggeration,
                            ColorValue2 shadowColor, ColorValue2 highlightColor) {
        this.exaggeration = maxExaggeration;
        this.source = source;
        this.shadowColor = shadowColor;
        this.highlightColor = highlightColor;
    }

    @Override
    public OverlayType getValue() {
        return OverlayType.HILLSHADING;
    }

    @Override
    public String toString() {
        // The source is printed by identity, so two layers over equal sources still print
        // differently.
        return "[Hillshading:" + this.exaggeration + "#" + System.identityHashCode(this.source)
                + "\n @# " + this.shadowColor
                + "\n -> " + this.highlightColor + "\n]";
    }
}
