/*
 * Tile key whose equals and hashCode both use column, row and zoom, so instances with the same
 * three values match as keys in hash maps and sets.
 */
package unnamed;

/**
 * One map tile: its column and row at a zoom level. Equal tiles are equal keys.
 */
public class LevelRange {
    public final int tileX;
    public final int tileY;
    public final byte zoomLevel;

    public LevelRange(int tileX, int tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LevelRange)) {
            return false;
        }
        LevelRange other = (LevelRange) obj;
        return tileX == other.tileX && tileY == other.tileY && zoomLevel == other.zoomLevel;
    }

    @Override
    public int hashCode() {
        // For tile (1, 2, 3): 7, then 31*7+1 = 218, then 31*218+2 = 6760, then 31*6760+3 = 209563.
        int result = 7;
        result = 31 * result + tileX;
        result = 31 * result + tileY;
        result = 31 * result + zoomLevel;
        return result;
    }
}
