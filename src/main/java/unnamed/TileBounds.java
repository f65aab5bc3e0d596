/*
 * Converts a tile range, given by a start tile and an end tile, into the tile grid of one sub-file
 * level and clips it to that level's rows and columns. initFrom must run before clipTo, which
 * reads the src range it sets. The object then serves as a value key, equal to another only when
 * every field matches.
 */
package unnamed;

import org.mapsforge.core.model.Tile;

public class TileBounds {
    public long srcX;
    public long srcY;
    public long srcX1;
    public long srcY1;
    public long clipX0;
    public long clipY0;
    public long clipX1;
    public long clipY1;
    public int zoom;
    public int flags;
    public boolean scaled;

    /**
     * At a coarser request zoom each tile spans 2^shift level tiles: zoom 12 against level 14 maps
     * x 5 to 20, and dst x 5 ends at 20 + 4 - 1 = 23. At a finer zoom the indices shift right, 83
     * becoming 20 at shift 2, and scaled is set. zoom is written only in that branch, so other
     * calls keep its old value.
     */
    public void initFrom(Tile src, Tile dst, SubFileParameter level) {
        if(src.zoomLevel < level.zoom) {
            int shift = level.zoom - src.zoomLevel;
            srcX = src.tileX << shift;
            srcY = src.tileY << shift;
            srcX1 = (dst.tileX << shift) + (1 << shift) - 1;
            srcY1 = (dst.tileY << shift) + (1 << shift) - 1;
            scaled = false;
            return;
        }

        if(src.zoomLevel > level.zoom) {
            int shift = src.zoomLevel - level.zoom;
            srcX = src.tileX >>> shift;
            srcY = src.tileY >>> shift;
            srcX1 = dst.tileX >>> shift;
            srcY1 = dst.tileY >>> shift;
            scaled = true;
            zoom = RangeMath.zoomFor(src, dst, shift);
            return;
        }

        srcX = src.tileX;
        srcY = src.tileY;
        srcX1 = dst.tileX;
        srcY1 = dst.tileY;
        scaled = false;
    }

    public void clipTo(SubFileParameter level) {
        // Moves the range into the level's own grid and clamps it: with minCol 18 and colCount 4,
        // srcX 20 to 23 gives clipX0 2 and clipX1 min(5, 3) = 3.
        clipX0 = Math.max(srcX - level.minCol, 0L);
        clipY0 = Math.max(srcY - level.minRow, 0L);
        clipX1 = Math.min(srcX1 - level.minCol, level.colCount - 1L);
        clipY1 = Math.min(srcY1 - level.minRow, level.rowCount - 1L);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when all eleven fields match; null or any other type gives false.
        boolean result = true;
        if(this != obj) {
            if(obj instanceof TileBounds) {
                TileBounds other = (TileBounds) obj;
                result = true;
                if(this.srcX != other.srcX) {
                    result = false;
                }
                else if(this.clipX0 != other.clipX0) {
                    result = false;
                }
                else if(this.srcY != other.srcY) {
                    result = false;
                }
                else if(this.clipY0 != other.clipY0) {
                    result = false;
                }
                else if(this.zoom != other.zoom) {
                    result = false;
                }
                else if(this.flags != other.flags) {
                    result = false;
                }
                else if(this.srcX1 != other.srcX1) {
                    result = false;
                }
                else if(this.srcY1 != other.srcY1) {
                    result = false;
                }
                else if(this.clipX1 != other.clipX1) {
                    result = false;
                }
                else if(this.clipY1 != other.clipY1) {
                    result = false;
                }
                else if(this.scaled != other.scaled) {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Each long is folded with itself shifted right by 16 before the int cast; scaled is left
        // out, which still gives equal objects equal hashes.
        long x0 = this.srcX;
        long y0 = this.srcY;
        long x1 = this.srcX1;
        long y1 = this.srcY1;
        long clipLeft = this.clipX0;
        long clipTop = this.clipY0;
        long clipRight = this.clipX1;
        long clipBottom = this.clipY1;
        return (((((((((217 + (int) (x0 ^ x0 >>> 16)) * 31 + (int) (y0 ^ y0 >>> 16)) * 31 + (int) (x1 ^ x1 >>> 16)) * 31
                + (int) (y1 ^ y1 >>> 16)) * 31 + (int) (clipLeft ^ clipLeft >>> 16)) * 31 + (int) (clipTop ^ clipTop >>> 16)) * 31
                + (int) (clipRight ^ clipRight >>> 16)) * 31 + (int) (clipBottom ^ clipBottom >>> 16)) * 31 + this.flags) * 31 + this.zoom;
    }
}
