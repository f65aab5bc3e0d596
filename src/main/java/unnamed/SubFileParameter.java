/*
 * Describes one zoom level's block of tile entries. It takes the zoom and offsets from a
 * RecordBuilder, converts the builder's bounding box into a tile row and column range at that
 * zoom, and derives the tile count and the block's end offset. Equality and hashing use only
 * tileX, tileY and zoom.
 */
package unnamed;

import org.mapsforge.core.util.MercatorProjection;

public class SubFileParameter {
    public final byte zoom;
    public final byte kindA;
    public final byte kindB;

    public final long tileX;
    public final long tileY;
    public final long rowCount;
    public final long colCount;
    public final long tileCount;
    public final long offset;
    public final long endOffset;
    public final long minRow;
    public final long minCol;
    public final long maxRow;
    public final long maxCol;
    public final int hash;

    public SubFileParameter(RecordBuilder builder) {
        this.tileX = builder.duration;
        this.offset = builder.startTime;
        this.tileY = builder.endTime;
        this.zoom = builder.type;
        this.kindA = builder.status;
        this.kindB = builder.flags;

        // Must follow the assignments above, because computeHash reads tileX, tileY and zoom. The
        // result is cached for hashCode.
        this.hash = computeHash();


        GeoBoundingBox bounds = builder.location;
        // Tile Y grows southward, so the minimum latitude gives the largest row. For rows 10 to 12
        // and columns 5 to 8, tileCount is 3 × 4 = 12 and endOffset is offset + 60.
        this.maxRow = MercatorProjection.latitudeToTileY(bounds.minLatitude, this.zoom);
        this.minCol = MercatorProjection.longitudeToTileX(bounds.minLongitude, this.zoom);
        this.minRow = MercatorProjection.latitudeToTileY(bounds.maxLatitude, this.zoom);
        this.maxCol = MercatorProjection.longitudeToTileX(bounds.maxLongitude, this.zoom);
        this.colCount = maxCol - minCol + 1;
        this.rowCount = maxRow - minRow + 1;
        this.tileCount = colCount * rowCount;
        // each tile takes 5 bytes
        this.endOffset = offset + tileCount * 5;
    }

    public final int computeHash() {
        int result = 31 * 7 + (int) (tileX ^ (tileX >>> 32));
        result = 31 * result + (int) (tileY ^ (tileY >>> 32));
        result = 31 * result + zoom;
        return result;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        if (!(another instanceof SubFileParameter)) {
            return false;
        }
        SubFileParameter other = (SubFileParameter) another;
        if (this.tileX != other.tileX) {
            return false;
        }
        if (this.tileY != other.tileY) {
            return false;
        }
        if (this.zoom != other.zoom) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return hash;
    }

}
