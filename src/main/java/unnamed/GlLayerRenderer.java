package unnamed;

/**
 * The GL side of a layer. GlRenderer calls init() once before the first update, then update() on
 * every frame and draw() while the renderer is active (visible).
 */
public abstract class GlLayerRenderer {
    /** Set by GlRenderer after init() ran. */
    public boolean created;
    /** Set through setActive; only active renderers are drawn. */
    public boolean visible;

    /** Runs on the GL thread once, before the first update. */
    public boolean init() {
        return true;
    }

    public void setActive(boolean active) {
        this.visible = active;
    }

    /** Prepares the frame's data; called on every frame, drawn or not. */
    public abstract void update(RenderContext ctx);

    /** Issues the GL calls for the frame. */
    public abstract void draw(RenderContext ctx);
}
