package unnamed;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A class that represents a polyline with its style.
 */
public abstract class StyledPolyline extends Polyline implements LegendStyle {

    /**
     * Defaults used until the setters are called.
     */
    public int opacity = 85;

    public int color = Color.rgb(140, 234, 255);

    public float width = 2.5f;
    public Drawable icon;

    public boolean filled = false;

    public StyledPolyline(List index, String name) {
        super(index, name);
    }

    @Override
    public int getIconIndex() {
        return color;
    }

    @Override
    public boolean isIconEnabled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    /**
     * Sets the opacity for the polygon.
     *
     * @param opacity the opacity.
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * Sets the color of the polygon.
     *
     * @param color the color of this polygon.
     */
    public void setColor(int color) {
        this.color = color;
        // Clearing icon makes getIcon return null until one is assigned again, so no icon drawn in
        // the old color is kept.
        this.icon = null;
    }

    @Override
    public float getIconSize() {
        return width;
    }

    /**
     * Sets the stroke width of the polygon, limited to 0..10 and converted to pixels.
     *
     * @param width the width for this polygon.
     */
    public void setWidth(float width) {
        // Clamped before conversion, so 12 becomes 10 and -1 becomes 0. After this call the field
        // holds pixels.
        if (width < 0) width = 0;
        if (width > 10) width = 10;
        this.width = DensityUtils.toPixels(width);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
