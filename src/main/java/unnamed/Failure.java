package unnamed;

/**
 * A theme's style for lines: colour and width, an optional stipple pattern (patternLength,
 * patternColor, patternWidth), dash pattern or texture. fixed lines keep their width at every zoom;
 * an outline is drawn around the line added before it.
 */
public class Failure {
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
    /** The style in force, when the theme switched this one for another. */
    public Failure current;

    public Failure current() {
        return current != null ? current : this;
    }
}
