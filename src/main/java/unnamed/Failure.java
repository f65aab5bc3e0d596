package unnamed;

/**
 * A theme's style for lines: colour and width, an optional stipple pattern (patternLength,
 * patternColor, patternWidth), dash pattern or texture. fixed lines keep their width at every zoom;
 * an outline is drawn around the line added before it.
 */
public class Failure extends RenderStyle {
    public int color;
    public float width;
    public boolean fixed;
    public boolean outline;
    public boolean randomOffset;
    public int patternLength;
    public int patternColor;
    public float patternWidth;
    public float[] dashPattern;
    public SpriteBatch texture;
    /** The drawing level loaders put the line on. */
    public int order;

    /** The style in force (the theme may have switched this one for another). */
    @Override
    public Failure build() {
        return (Failure) self;
    }

    @Override
    public void addListener(Listener listener) {
        listener.onError(this, order);
    }
}
