package unnamed;

/**
 * A render job for one tile: the tile and whether it is drawn with transparency. Jobs for the same
 * tile and transparency are equal.
 */
public class MapLayerBase {
    public final LevelRange range;
    public final boolean visible;

    public MapLayerBase(LevelRange range, boolean visible) {
        if (range == null) {
            throw new IllegalArgumentException("range must not be null");
        }
        this.range = range;
        this.visible = visible;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MapLayerBase)) {
            return false;
        }
        MapLayerBase other = (MapLayerBase) obj;
        return visible == other.visible && range.equals(other.range);
    }

    @Override
    public int hashCode() {
        return 31 * range.hashCode() + (visible ? 1 : 0);
    }
}
