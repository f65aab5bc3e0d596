package unnamed;

/**
 * A theme's style for circles drawn at point elements: radius in pixels and fill colour.
 */
public class Progress {
    public float radius;
    public int color;
}
