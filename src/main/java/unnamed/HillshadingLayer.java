/*
 * Immutable description of a hillshading overlay, holding a bitmap, an exaggeration factor and two
 * rectangles, and reported as OverlayType.HILLSHADING.
 */
package unnamed;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.HillshadingBitmap;
import org.mapsforge.core.model.Rectangle;

public class HillshadingLayer implements ShapeContainer {
    public final float exaggeration;
    public final Bitmap source;
    public final Rectangle shadowColor;
    public final Rectangle highlightColor;

    /**
     * The maxExaggeration argument is stored unchanged as exaggeration, and no argument is
     * checked.
     */
    public HillshadingLayer(HillshadingBitmap source, float maxExaggeration,
                            Rectangle shadowColor, Rectangle highlightColor) {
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
        // The bitmap is printed by its identity hash rather than its own toString, so layers that
        // share one bitmap show the same number.
        return "[Hillshading:" + this.exaggeration + "#" + System.identityHashCode(this.source)
                + "\n @# " + this.shadowColor
                + "\n -> " + this.highlightColor + "\n]";
    }
}
