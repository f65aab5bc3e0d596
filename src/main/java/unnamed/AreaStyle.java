package unnamed;

import org.oscim.utils.FastMath;

/**
 * A theme's style for areas: fill colour, an optional texture and outline, and the zooms at which
 * the area fades in (level) and blends into colorAlt (blendLevel). legacy areas are drawn as
 * triangulated meshes instead of through the stencil buffer.
 */
public class AreaStyle extends RenderStyle {
    public int color;
    /** The colour the fill blends into above blendLevel. */
    public int colorAlt;
    /** Outline colour and width; no outline when blend is 0. */
    public int tint;
    public float blend;
    /** Zoom below which the area is not drawn and from which it fades in; -1 for none. */
    public int level = -1;
    public int blendLevel = -1;
    public SpriteBatch texture;
    public float height;
    public boolean legacy;
    /** The drawing level loaders put the area on. */
    public int order;

    /** The style in force (the theme may have switched this one for another). */
    @Override
    public AreaStyle build() {
        return (AreaStyle) self;
    }

    @Override
    public void addListener(Listener listener) {
        listener.onItem(this, order);
    }

    /** Opacity of the fill at map scale, 0..1, growing over the zoom after level. */
    public float opacityAt(double scale) {
        if (level < 0) return 1;
        return FastMath.clamp((float) (scale / (1 << level)) - 1, 0, 1);
    }

    /** How far the fill has blended into colorAlt at map scale, 0..1. */
    public float fadeAt(double scale) {
        if (blendLevel < 0) return 0;
        return FastMath.clamp((float) (scale / (1 << blendLevel)) - 1, 0, 1);
    }

    /** Whether the area may let what is under it show through at zoom. */
    public boolean visibleAt(int zoom) {
        if (!ColorUtils3.isOpaque(color) || texture != null) return true;
        if (blendLevel < 0 || zoom < blendLevel) return false;
        return !ColorUtils3.isOpaque(colorAlt);
    }
}
