package unnamed;

import org.mapsforge.core.model.Tile;

/**
 * The tile bitmask of a query that spans several tiles at a zoom above the map file's base zoom:
 * the union of each tile's bits in the 4x4 sub-tile grid of its base tile.
 */
public final class RangeMath {

    private RangeMath() {
    }

    public static int zoomFor(Tile upperLeft, Tile lowerRight, int zoomLevelDifference) {
        if (upperLeft.equals(lowerRight)) {
            return TileRangeUtils.subTileIndex(upperLeft, zoomLevelDifference);
        }
        int bitmask = 0;
        for (int x = upperLeft.tileX; x <= lowerRight.tileX; x++) {
            for (int y = upperLeft.tileY; y <= lowerRight.tileY; y++) {
                bitmask |= TileRangeUtils.subTileIndex(new Tile(x, y, upperLeft.zoomLevel, upperLeft.tileSize), zoomLevelDifference);
            }
        }
        return bitmask;
    }
}
