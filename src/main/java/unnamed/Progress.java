package unnamed;

/**
 * A theme's style for circles drawn at point elements: radius in pixels and fill colour.
 */
public class Progress extends RenderStyle {
    public float radius;
    public int color;
    /** The drawing level loaders put the circles on. */
    public int order;

    @Override
    public Progress build() {
        return (Progress) self;
    }

    @Override
    public void removeListener(Listener listener) {
        listener.onProgress(this, order);
    }
}
