package unnamed;

import org.oscim.renderer.GLMatrix;

/**
 * The view as the GL thread renders one frame: a copy of the engine's view taken at the start of
 * the frame (setFrom), with the matrices under their render names and the visible area (plane).
 */
public class RenderContext extends ViewBase {
    public final MapPosition pos = mapPosition;
    public final GLMatrix proj = projMatrix;
    public final GLMatrix view = viewMatrix;
    public final GLMatrix viewproj = viewProjMatrix;
    /** Model-view-projection matrix the layers set up for what they draw. */
    public final GLMatrix mvp = new GLMatrix();
    /** The corners of the visible area around the centre, in pixels of the current scale. */
    public final float[] plane = new float[8];
    public boolean changed;

    /** Takes over the engine's current view; changed() tells whether it moved since last frame. */
    public void setFrom(RenderEngine engine) {
        changed = engine.getRootNode().intersects(this);
        TaskQueue.viewBox(this, plane, 0);
    }

    public boolean changed() {
        return changed;
    }

    public float getWidth() {
        return screenWidth;
    }

    public float getHeight() {
        return screenHeight;
    }
}
