package unnamed;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Makes the tile loader for a map, by its type, and opens it.
 */
public final class TileManagerFactory {

    private TileManagerFactory() {
    }

    /**
     * @param background true for a layer of a composite map, a download or an elevation grid:
     *                   its loads go after those of the map shown
     * @param vectorView true when vector maps are drawn by the vector (GL) view: their loader
     *                   then only opens the file, rendering no bitmaps
     */
    public static TileManager create(MapSource source, boolean background, boolean vectorView) {
        final TileManager manager = newLoader(source, vectorView);
        if (background) manager.setPriority(0);
        manager.open();
        return manager;
    }

    private static TileManager newLoader(MapSource source, boolean vectorView) {
        if (source instanceof MultiMapInfo) return new LayeredTileProvider(source);
        switch (source.getMapType()) {
            case ONLINE:
            case WMS:
            case WMTS:
            case MAPSFORGE_ONLINE:
                if (source instanceof OnlineMapSource) return new TileDownloader((OnlineMapSource) source);
                break;
            case OSM:
                return new UrlTileProvider(source);
            case MAPSFORGE:
                return new MapTileLoader(source);
            case IMG:
                return new MapTileCache(source);
            case OZF2:
                return new TileBitmapLayer(source);
            case OTRK:
                return new TileImageCache(source);
            case MBTILES:
                return new MbtilesTileProvider(source);
            case GEOTIFF:
                return new GeoTiffTileProvider(source);
            case GEOPDF:
                return new GeoPdfTileProvider(source);
            case BLANCO:
                return new BlankTiles(source);
            case RELIEF:
            case SLOPE:
            case SHADOW:
            case ASPECT:
                return new ShadeTileLoader(source, source.getTileSize());
            case MAPBOX_MBTILES:
            case MVT_MBTILES:
            case ONLINE_SUSCRIPTION:
                return vectorView ? new MbtilesTileProvider(source) : new TileBitmapProvider(source);
            default:
                break;
        }
        return new Unreadable(source);
    }

    /** The blank map: every tile is plain white. */
    static final class BlankTiles extends AbstractTileLoader {

        BlankTiles(MapSource source) {
            super(source);
        }

        @Override
        protected boolean onStart() {
            return true;
        }

        @Override
        protected void onStop() {
        }

        @Override
        protected void onCancel() {
        }

        @Override
        public void enqueue(Tile tile) {
            deliverTile(getBitmap(tile, 0), tile);
        }

        @Override
        public void enqueueAll(List tiles) {
        }

        @Override
        public void setLoadListener(TileLoadListener listener) {
        }

        @Override
        public Bitmap getBitmap(Tile tile, int worker) {
            final int size = source.getTileSize();
            final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            bitmap.eraseColor(getBackgroundColor());
            return bitmap;
        }
    }

    /** A map type with no tile reader here: it never opens, so the map is not loaded. */
    static final class Unreadable extends AbstractTileLoader {

        Unreadable(MapSource source) {
            super(source);
        }

        @Override
        protected boolean onStart() {
            return false;
        }

        @Override
        protected void onStop() {
        }

        @Override
        protected void onCancel() {
        }

        @Override
        public void enqueue(Tile tile) {
            notifyTileFailed(tile);
        }

        @Override
        public void enqueueAll(List tiles) {
        }

        @Override
        public void setLoadListener(TileLoadListener listener) {
        }

        @Override
        public Bitmap getBitmap(Tile tile, int worker) {
            return null;
        }
    }
}
