/*
 * Identifies a map tile by x, y and zoom. Lat/lon bounds are computed lazily and the hash is
 * cached. Equality uses only x, y and zoom.
 */
package unnamed;

/**
 * 表示切割地图的一个片段
 * <p>
 * 使用X、Y坐标表示。
 */
public abstract class TileKey {
    public static int MAX_TILE_SIZE = 512;
    public static int DEFAULT_TILE_SIZE = 64;

    public final long packedKey;

    public final int x;
    public final int y;
    public final byte zoom;
    public org.oscim.core.BoundingBox bounds;
    public int hashCache = 0;

    public TileKey(final int x, final int y, byte z) {
        this.x = x;
        this.y = y;
        this.zoom = z;
        // Holds the projection's map size for this zoom, so it depends on zoom alone.
        packedKey = org.oscim.core.MercatorProjection.getMapSize(z);
    }

    public static int defaultTileSize() {
        float densityFactor = org.oscim.backend.CanvasAdapter.getScale() * 256;
        // Scale times 256, rounded to the nearest multiple of DEFAULT_TILE_SIZE, with that size as
        // the floor. With 64: scale 1.1 gives 281.6, and 4.4 rounds to 4, giving 256; scale 0.1
        // gives 0, raised to 64.
        return Math.max(DEFAULT_TILE_SIZE, Math.round(densityFactor / DEFAULT_TILE_SIZE) * DEFAULT_TILE_SIZE);
    }

    public org.oscim.core.BoundingBox getBounds() {
        if (bounds == null) {
            // y + 1 is the tile's lower edge, giving minLat. Latitudes are clamped to the Mercator
            // limit and longitudes to ±180.
            double minLat = Math.max(-85.05112877980659, org.oscim.core.MercatorProjection.tileYToLatitude(y + 1, zoom));
            double minLon = Math.max(-180.0, org.oscim.core.MercatorProjection.tileXToLongitude(x, zoom));
            double maxLat = Math.min(85.05112877980659, org.oscim.core.MercatorProjection.tileYToLatitude(y, zoom));
            double maxLon = Math.min(180.0, org.oscim.core.MercatorProjection.tileXToLongitude(x + 1, zoom));
            // A right edge that comes out as -180 is set to 180 so the box is not reversed.
            if (maxLon == -180) {
                maxLon = 180;
            }
            bounds = new org.oscim.core.BoundingBox(minLat, minLon, maxLat, maxLon);
        }
        return bounds;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileKey)) {
            return false;
        }
        TileKey other = (TileKey) obj;
        return other.x == this.x && other.y == this.y && other.zoom == this.zoom;
    }

    @Override
    public int hashCode() {
        // 0 means the hash has not been computed yet; for example, x=1, y=2, zoom=3 gives 209563.
        if (hashCache == 0) {
            int hash = 7;
            hash = hash * 31 + x;
            hash = hash * 31 + y;
            hash = hash * 31 + zoom;
            hashCache = hash;
        }

        return hashCache;
    }

    @Override
    public String toString() {
        return "[X:" + x + ", Y:" + y + ", Z:" + zoom + "]";
    }
}
