/*
 * Maps a requested tile onto the base-tile grid of a map sub-file. initTileRange derives the base
 * tile range at the segment's zoom. clipTileRange turns that range into block indices inside the
 * segment, so it must run after initTileRange. subTileIndex and its mask helpers pick the bits of
 * a 16-bit mask for a tile finer than the segment.
 */
package unnamed;

import org.mapsforge.core.model.Tile;

public abstract class TileRangeUtils {
    /**
     * Initialize query parameters range between {@code tile} and {@code segment}.
     */
    public static void initTileRange(QueryParameters queryParameters, Tile tile, SubFileParameter segment){
        // A coarser tile covers a 2^d by 2^d square of base tiles; e.g. tile (3,5) with d=2 gives
        // X 12..15 and Y 20..23.
        if(tile.zoomLevel < segment.zoom){
            int scaleFactor = segment.zoom - tile.zoomLevel;
            queryParameters.fromBaseTileX = tile.tileX << scaleFactor;
            queryParameters.fromBaseTileY = tile.tileY << scaleFactor;
            long scale = 1 << scaleFactor;

            queryParameters.toBaseTileX = queryParameters.fromBaseTileX + scale - 1;
            queryParameters.toBaseTileY = queryParameters.fromBaseTileY + scale - 1;
            queryParameters.useTileBitmask = false;
        } else if(tile.zoomLevel > segment.zoom){
            int scaleFactor = tile.zoomLevel - segment.zoom;
            queryParameters.fromBaseTileX = tile.tileX >>> scaleFactor;
            queryParameters.fromBaseTileY = tile.tileY >>> scaleFactor;

            queryParameters.toBaseTileX = queryParameters.fromBaseTileX;
            queryParameters.toBaseTileY = queryParameters.fromBaseTileY;
            queryParameters.useTileBitmask = true;

            queryParameters.queryTileBitmask = subTileIndex(tile, scaleFactor);
        } else {
            queryParameters.fromBaseTileX = tile.tileX;
            queryParameters.fromBaseTileY = tile.tileY;
            queryParameters.toBaseTileX = queryParameters.fromBaseTileX;
            queryParameters.toBaseTileY = queryParameters.fromBaseTileY;
            queryParameters.useTileBitmask = false;
        }
    }

    /**
     * Change tile range to not exceed the given {@code FileSegment}.
     */
    public static void clipTileRange(QueryParameters queryParameters, SubFileParameter segment){
        // Offsets are relative to the segment's first column and row, clamped to 0..count-1; e.g.
        // minCol 10, colCount 4 and X 8..15 gives blocks 0..3.
        queryParameters.fromBlockX = Math.max((queryParameters.fromBaseTileX - segment.minCol), 0L);
        queryParameters.fromBlockY = Math.max((queryParameters.fromBaseTileY - segment.minRow), 0L);
        queryParameters.toBlockX = Math.min((queryParameters.toBaseTileX - segment.minCol), segment.colCount - 1L);
        queryParameters.toBlockY = Math.min((queryParameters.toBaseTileY - segment.minRow), segment.rowCount - 1L);
    }

    /**
     * One level down uses the tile's parity; deeper tiles are shifted to two levels below the base
     * tile, bit 1 of x and y picks the helper and bit 0 the bit; e.g. level 3, tile (13,6) gives
     * x=6, y=3, helper B, mask 0x2.
     */
    public static int subTileIndex(Tile tile, int level) {
        if(level == 1) { return parityBitmask(tile); }
        int tileX = tile.tileX;
        long x = tileX >>> (level - 2);
        long y = tile.tileY >>> (level - 2);
        long parentY = (y >>> 1);
        long quadrantX = ((x >>> 1) % 2);

        if(quadrantX == 0 && parentY % 2 == 0) { return cornerMaskC(x, y); }
        if(quadrantX == 1 && parentY % 2 == 0) { return cornerMaskD(x, y); }
        if(quadrantX == 0 && parentY % 2 == 1) { return cornerMaskA(x, y); }
        return cornerMaskB(x, y);
    }

    /**
     * Even X gives the 0xC pattern and odd X the 0x3 pattern; even Y uses the high byte and odd Y
     * the low byte.
     */
    public static int parityBitmask(Tile tile){
        if(tile.tileX % 2 == 0 && tile.tileY % 2 == 0) {
            return 0xCC00;
        } else if((tile.tileX & 1) == 1 && tile.tileY % 2 == 0) {
            return 0x3300;
        } else if(tile.tileX % 2 == 0 && (tile.tileY & 1) == 1) {
            return 0xCC;
        }
        return 0x33;
    }

    /**
     * Odd x moves the single bit one place right and odd y moves it four places right, as in each
     * corner helper.
     */
    public static int cornerMaskA(long x, long y){
        if(x % 2 == 0 && y % 2 == 0) {
            return 0x80;
        } else if(x % 2 == 1 && y % 2 == 0) {
            return 0x40;
        } else if(x % 2 == 0 && y % 2 == 1) {
            return 0x08;
        }
        return 0x4;
    }

    public static int cornerMaskB(long x, long y){
        if(x % 2 == 0 && y % 2 == 0) {
            return 0x20;
        } else if(x % 2 == 1 && y % 2 == 0) {
            return 0x10;
        } else if(x % 2 == 0 && y % 2 == 1) {
            return 0x2;
        }
        return 0x1;
    }

    public static int cornerMaskC(long x, long y){
        if(x % 2 == 0 && y % 2 == 0) {
            return 0x8000;
        } else if((x % 2 == 1) && y % 2 == 0) {
            return 0x4000;
        } else if(x % 2 == 0 && y % 2 == 1) {
            return 0x0800;
        }
        return 0x0400;
    }

    public static int cornerMaskD(long x, long y){
        if(x % 2 == 0 && y % 2 == 0) {
            return 0x2000;
        } else if((x % 2 == 1) && y % 2 == 0) {
            return 0x1000;
        } else if(x % 2 == 0 && y % 2 == 1) {
            return 0x0200;
        }
        return 0x0100;
    }
}
