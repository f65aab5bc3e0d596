package unnamed;

import org.obrenix.proj4j.CoordinateReferenceSystem;

/**
 * Builds the maps that have one tile grid per zoom level over the whole world (online tile
 * servers, rendered and relief maps, vector maps): one TileInfo per zoom from minZoom to maxZoom,
 * each tileSize * 2^zoom pixels wide, its corners at the world edges of the projection.
 */
public abstract class MapSourceFactory {

    /** Spherical Mercator stops here, so the world is square. */
    public static final double MAX_LAT = 85.05112877980659;

    /**
     * @param name     the map's name (its code)
     * @param id       its id (the timestamp under which the database and the caches keep it)
     * @param url      tile URL template (online maps) or file path; null falls back to the name
     * @param www      attribution or web site shown with the map
     * @param online   true for a map served by a tile server (an OnlineMapSource)
     * @param wms      true for a WMS layer (a MapInfoDialog, which can also ask the server what
     *                 lies at a point)
     */
    public static MapSource create(String name, long id, String url, String www, int minZoom, int maxZoom,
                                   String projection, int tileSize, boolean online, boolean wms) {
        final MapSource target = !online ? new MapSource() : wms ? new MapInfoDialog() : new OnlineMapSource();
        return configure(target, name, id, url, www, minZoom, maxZoom, projection, tileSize, online);
    }

    public static MapSource createMapSource(String name, long id, String url, String www, int minZoom, int maxZoom,
                                            String projection, int tileSize, boolean online, boolean wms) {
        return create(name, id, url, www, minZoom, maxZoom, projection, tileSize, online, wms);
    }

    public static MapSource createSource(String name, long id, String url, String www, int minZoom, int maxZoom,
                                         String projection, int tileSize, boolean online, boolean wms) {
        return create(name, id, url, www, minZoom, maxZoom, projection, tileSize, online, wms);
    }

    public static MapSource createMercatorSource(String name, long id, String url, String www, int minZoom, int maxZoom,
                                                 String projection, int tileSize, boolean online, boolean wms) {
        return create(name, id, url, www, minZoom, maxZoom, projection, tileSize, online, wms);
    }

    public static MapSource createOnline(MapSource target, String name, long id, String url, String www, int minZoom,
                                         int maxZoom, String projection, int tileSize, boolean online) {
        return configure(target, name, id, url, www, minZoom, maxZoom, projection, tileSize, online);
    }

    /**
     * Fills target with the levels minZoom..maxZoom (swapped when given the other way round) and
     * returns it.
     */
    public static MapSource configure(MapSource target, String name, long id, String url, String www, int minZoom,
                                      int maxZoom, String projection, int tileSize, boolean online) {
        if (minZoom > maxZoom) {
            final int t = minZoom;
            minZoom = maxZoom;
            maxZoom = t;
        }
        target.setCode(name);
        target.setName(name);
        target.setTimestamp(id);
        target.setPath(url);
        target.subtitle = www;
        target.setProjection(projection);
        target.setTileSize(tileSize);
        target.setMapType(online ? MapSource.MapType.ONLINE : MapSource.MapType.NO_MAP);
        target.tiles = new TileInfo[maxZoom - minZoom + 1];
        for (int i = 0; i < target.tiles.length; i++) {
            target.tiles[i] = worldLevel(target, minZoom + i, tileSize);
        }
        return target;
    }

    /** The level zoom of a world map in spherical Mercator: 2^zoom tiles each way. */
    public static TileInfo worldLevel(MapSource source, int zoom, int tileSize) {
        final int tiles = 1 << zoom;
        final int size = tileSize * tiles;
        final TileInfo level = new TileInfo(source, size, size, zoom, tiles, tiles);
        // top-left, bottom-right, top-right, bottom-left
        level.setCorners(
                new PixelPoint(0, 0, -180.0, MAX_LAT, 0f),
                new PixelPoint(size - 1, size - 1, 180.0, -MAX_LAT, 0f),
                new PixelPoint(size - 1, 0, 180.0, MAX_LAT, 0f),
                new PixelPoint(0, size - 1, -180.0, -MAX_LAT, 0f));
        level.setAxisAligned(true);
        level.setBounds(-MAX_LAT, MAX_LAT, -180.0, 180.0);
        return level;
    }

    /**
     * A WMS layer in a projected reference system: bounds {minx, miny, maxx, maxy} in the units of
     * crs; at each zoom the width of bounds spans tileSize * 2^zoom pixels.
     */
    public static MapSource createProjectedSource(String name, long id, String url, String www, int tileSize,
                                                  int minZoom, int maxZoom, CoordinateReferenceSystem crs, double[] bounds) {
        final MapSource target = new MapInfoDialog();
        configure(target, name, id, url, www, minZoom, maxZoom, "Proj4j," + crs.getParameterString(), tileSize, true);
        final CrsProjector projector = new CrsProjector(crs);
        final double[] tl = projector.applyInverse(bounds[0], bounds[3], new double[2]);
        final double[] br = projector.applyInverse(bounds[2], bounds[1], new double[2]);
        final double[] tr = projector.applyInverse(bounds[2], bounds[3], new double[2]);
        final double[] bl = projector.applyInverse(bounds[0], bounds[1], new double[2]);
        final double ratio = (bounds[3] - bounds[1]) / (bounds[2] - bounds[0]);
        for (int i = 0; i < target.tiles.length; i++) {
            final int zoom = Math.min(minZoom, maxZoom) + i;
            final int width = tileSize << zoom;
            final int height = (int) Math.round(width * ratio);
            final int columns = 1 << zoom;
            final int rows = (height + tileSize - 1) / tileSize;
            final TileInfo level = new TileInfo(target, height, width, zoom, columns, rows);
            level.setCorners(
                    new PixelPoint(0, 0, tl[1], tl[0], 0f),
                    new PixelPoint(width - 1, height - 1, br[1], br[0], 0f),
                    new PixelPoint(width - 1, 0, tr[1], tr[0], 0f),
                    new PixelPoint(0, height - 1, bl[1], bl[0], 0f));
            level.setBounds(Math.min(bl[0], br[0]), Math.max(tl[0], tr[0]), Math.min(tl[1], bl[1]), Math.max(tr[1], br[1]));
            target.tiles[i] = level;
        }
        return target;
    }
}
