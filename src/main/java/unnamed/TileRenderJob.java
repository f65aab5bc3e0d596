/*
 * Describes one map layer drawn from a map file at a given text scale, with an optional overlay,
 * and gives it value equality. The hash is computed once in the constructor and cached; it covers
 * the superclass hash, the map file, the text scale and the overlay. Equals also compares dirty
 * and style. copyWith builds a new job at another level and keeps every other field.
 */
package unnamed;

/**
 * Map layer backed by a map file, with a text scale and an optional overlay.
 */
public class TileRenderJob extends MapLayerBase {

    public final EventQueue style;
    public final MapFile mapFile; // el mapfile a usar
    public final RefCountedRenderTask overlay;
    public final float textScale;	// escala de texto para render
    /**
     * The only mutable field: markDirty can set it after construction, which changes equals but
     * not the cached hash.
     */
    public boolean dirty;

    public final int hash;

    /**
     * @throws IllegalArgumentException if <code>mapFile</code> is null.
     * @throws IllegalArgumentException if <code>textScale</code> is not a positive number.
     */
    public TileRenderJob(LevelRange level, MapFile mapFile, RefCountedRenderTask overlay,
                     EventQueue style, float textScale, boolean visible, boolean dirty) {
        super(level, visible);
        if (mapFile == null) {
            throw new IllegalArgumentException("mapFile must not be null");
        } else if (textScale <= 0 || Float.isNaN(textScale)) {
            throw new IllegalArgumentException("invalid textScale: " + textScale);
        }


        this.dirty = dirty;
        this.style = style;
        this.mapFile = mapFile;
        this.overlay = overlay;
        this.textScale = textScale;
        // Runs last because computeHash reads the fields set just above.
        this.hash = computeHash();
    }

    public final int computeHash() {
        int hashCode = super.hashCode();
        hashCode = 31 * hashCode + this.mapFile.hashCode();
        // Uses the bits rather than the float value, matching equals: 0.0f and -0.0f give
        // different bits, so they hash and compare as different.
        hashCode = (31 * hashCode) + Float.floatToIntBits(this.textScale);
        if (this.overlay != null) {
            hashCode = (31 * hashCode) + this.overlay.hashCode();
        }
        return hashCode;
    }

    public TileRenderJob copyWith(LevelRange level) {
        return new TileRenderJob(level, mapFile, overlay, style, textScale, visible, dirty);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof TileRenderJob)) {
            return false;
        }

        TileRenderJob other = (TileRenderJob) obj;
        if (!this.mapFile.equals(other.mapFile)) {
            return false;
        } else if (Float.floatToIntBits(this.textScale) != Float.floatToIntBits(other.textScale)) {
            return false;
        } else if (this.overlay == null && other.overlay != null) {
            return false;
        } else if (this.overlay != null && !this.overlay.equals(other.overlay)) {
            return false;
        } else if (this.dirty != other.dirty) {
            return false;
        } else if (!this.style.equals(other.style)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    public void markDirty() {
        this.dirty = true;
    }
}
