/*
 * Turns areas of map pixels into 3D grid meshes carrying elevation heights. Pixel positions go
 * through the tile's projection (elevationSource) to latitude and longitude, and the shared
 * CompositeElevationProvider then supplies the heights. buildTile assembles these heights into a
 * GridMesh and caches it in the shared ImageDiskCache. A TileManager opened in the constructor
 * loads map tiles; release stops it, and loadTiles reopens it when needed.
 */
package unnamed;

import com.obdera.oruxmaps.actividades.MapController;

public class ElevationTileProvider {
    public final TileManager tileManager;
    public final int mapLevel;
    public final MapGeometry elevationSource;
    public final CompositeElevationProvider interpolator;
    public final int tileSize;
    public final ImageDiskCache tileCache;
    public final String cacheKey;
    /**
     * Starts as the constructor's logLoads flag. Once a cached mesh is uninitialized or fails to
     * load, the flag is cleared and this object never reads the cache again.
     */
    public boolean cacheValid;
    public final int zoom;
    /**
     * Zero offset passed to every pixelToLatLon call; it is never changed here.
     */
    public final double[] offset = {0, 0};

    public ElevationTileProvider(MapSource ms, int idx, boolean logLoads) {
        this.cacheValid = logLoads;

        int[] size = new int[3];
        tileSize = ms.getTileSize();
        MapController.computeTileSizes(ms.getTileSize(), size);
        zoom = size[0];

        tileManager = TileManagerFactory.create(ms, true, false);
        initTileManager();

        TileInfo ti = ms.tiles[idx];
        mapLevel = ti.tileId;

        elevationSource = ti.getProjection();

        interpolator = CompositeElevationProvider.getDefault();

        tileCache = ImageDiskCache.getShared();
        // Sources whose projection starts with "MERC" leave out their code, so they share cached
        // meshes for the same tile size.
        cacheKey = "__3d__" + (ms.getProjection().startsWith("MERC") ? "" :  ms.getCode()) + "_" + tileSize + "_";
    }

    public void release() {
        tileManager.stop();
        tileManager.setListener(null);
    }

    public float getElevation(int absx, int absy) {
        double[] latlon  = elevationSource.pixelToLatLon(absx, absy, offset);
        float e = interpolator.getElevation(latlon[0], latlon[1]);
        // Heights of -9999 or below are reported as 0.
        return (e > -9999f)? e: 0;
    }

    /**
     * Returns a grid of elevations
     *
     * @param absx x pixel coordinate of the grid origin
     * @param absy y pixel coordinate of the grid origin
     * @param dim  number of samples per side
     * @param dpsize size covered by the grid
     */
    public float[] getElevationGrid(int absx, int absy, int dim, int dpsize) {
        // Spacing between samples. For example, dim 5 over dpsize 256 gives p 64 and offsets 0,
        // 64, 128, 192 and 256, so both edges are included. Results are indexed i*dim+j, with i
        // following x.
        float p = dpsize / (dim - 1.0f);
        int x[] = new int[dim];
        int y[] = new int[dim];
        for (int i = 0; i < dim; i++) {
            x[i] = (int) (absx + i * p);
            y[i] = (int) (absy + i * p);
        }

        double lat[] = new double[dim * dim];
        double lon[] = new double[dim * dim];
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++) {
                double[] latlon = elevationSource.pixelToLatLon(x[i], y[j], offset);
                lat[i * dim + j] = latlon[0];
                lon[i * dim + j] = latlon[1];
            }
        }

        return interpolator.getElevations(lat, lon);
    }

    /**
     * Returns a grid of elevations, sampling one position per row
     *
     * @param absx x pixel coordinate of the grid origin
     * @param absy y pixel coordinate of the grid origin
     * @param dim  number of samples per side
     * @param dpsize size covered by the grid
     */
    public float[] getElevationGridTransposed(int absx, int absy, int dim, int dpsize) {
        float p = dpsize / (dim - 1.0f);
        int x, y;
        double[] latlon;

        double lat[] = new double[dim * dim];
        double lon[] = new double[dim * dim];
        // Makes dim projection calls, one per i along the diagonal, rather than dim*dim.
        for (int i = 0; i < dim; i++) {
            x = (int) (absx + i * p);
            y = (int) (absy + i * p);
            latlon  = elevationSource.pixelToLatLon(x, y, offset);
            for (int j = 0; j < dim; j++) {
                lat[i + j * dim] = latlon[0];
                lon[i * dim + j] = latlon[1];
            }
        }

        return interpolator.getElevations(lat, lon);
    }

    public Tile[] loadTiles(int[][] xy) {
        if (!tileManager.isOpen()) {
            initTileManager();
        }
        // The tile count is taken from the length of xy's first row.
        tileManager.requestTiles(mapLevel, xy, xy[0].length);
        return tileManager.getTiles();
    }

    public int getZoom() {
        return zoom;
    }

    public GridMesh buildTile(int dim, int absx, int absy, int dpsize, float elevationScale) {

        // All origins inside the same tile map to the same cache entry, keyed with mapLevel.
        int tx = absx / tileSize;
        int ty = absy / tileSize;
        GridMesh gm = null;
        if (cacheValid) {
            try {
                gm = (GridMesh) tileCache.getObject(cacheKey, tx, ty, mapLevel);
                if (gm != null && gm.isUninitialized()) {
                    cacheValid = false;
                    gm = null;
                }
            } catch (Exception e) {
                cacheValid = false;
            }
        }
        if (gm != null) {
            return gm;
        }

        final float p = dpsize / (dim - 1f);
        gm = new GridMesh(dim, dim);

        // Projections that are GridElevationSource use the transposed sampler.
        float e[] = (elevationSource instanceof GridElevationSource) ?
                getElevationGridTransposed(absx, absy, dim, dpsize) :
                getElevationGrid(absx, absy, dim, dpsize);
        for (int i = 0; i < dim; i++) {
            float v = i / (dim - 1f);
            for (int j = 0; j < dim; j++) {
                float h = j / (dim - 1f);
                // With no elevations the mesh is flat. v and h are texture coordinates from 0 to 1
                // along rows and columns.
                float elevation = (e != null)? e[i * dim + j] * elevationScale: 0;
                gm.setVertex(i, j, i * p, elevation, j * p, v, h);
            }
        }

        // The mesh is stored even after cacheValid has been cleared.
        tileCache.putObject(cacheKey, tx, ty, mapLevel, gm);
        return gm;
    }

    /**
     * Called from both the constructor and loadTiles. The tile budget is the first value that
     * computeTileSizes wrote.
     */
    public final void initTileManager() {
        tileManager.open();
        tileManager.setTileBudget(zoom);
    }

    public void setTileListener(MapController.MapEventListener listener) {
        if (tileManager != null) tileManager.setListener(listener);
    }
}
