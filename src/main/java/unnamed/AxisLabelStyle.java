/*
 * Plain holder of public label settings on top of AxisBase: inversion, placement, an offset and
 * integer alignment, orientation and shape codes.
 */
package unnamed;

/**
 * Styling of the chart axis labels.
 */
public class AxisLabelStyle extends AxisBase {

    public boolean inverted = false;
    public LabelPlacement placement = LabelPlacement.TOP;

    public float labelOffset = 0.0f;
    public int horizontalAlignment = 1;
    public int verticalAlignment = 1;
    public int orientation = 1;
    public int formShape = 1;

    public float getLabelOffset() {
        return labelOffset;
    }

    public LabelPlacement getPlacement() {
        return placement;
    }

    public boolean isInverted() {
        return inverted;
    }

    public AxisLabelStyle() {
        // Vertical padding from AxisBase starts at 4 converted by dpToPx, not at 4 raw pixels.
        paddingV = DensityUtils.dpToPx(4f);
    }

    public enum LabelPlacement {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }
}
