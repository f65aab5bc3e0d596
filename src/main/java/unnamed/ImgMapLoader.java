/*
 * Turns an IMG map file into a MapSource. loadImgMap reads the file's extent and converts it to
 * degrees. It clamps that extent to the Mercator latitude limits and squares it. It then passes
 * both the squared box and the file's south and east edges to buildMapSet, which creates one
 * TileInfo per zoom level. An IOException while reading gives a null result; other failures reach
 * the caller.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;

import org.free.garminimg.CoordUtils;
import org.free.garminimg.ImgContext;
import org.free.garminimg.ImgFilesBag;
import org.free.garminimg.utils.MapConfig;

public abstract class ImgMapLoader {

    public static MapSource loadImgMap(File imgFile, int tileSizePx, boolean useMercatorOverride) throws Exception {
        // The Mercator tile layout follows either the profile preference or the caller's flag, but
        // only the caller's flag replaces the bounds below with the whole world.
        boolean useMercator = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("img_mercator", false) || useMercatorOverride;
        MapSource mapSource = null;
        ImgFilesBag imgBag = null;

        try {
            // Load bounds from IMG file using ImgFilesBag
            imgBag = new ImgFilesBag(new ImgContext(1.0), new MapConfig());
            imgBag.addFile(imgFile, false, null);

            // Get bounds in internal format
            int maxNorthInternal = imgBag.getMaxLatitude();
            int minSouthInternal = imgBag.getMinLatitude();
            int maxEastInternal = imgBag.getMaxLongitude();
            int minWestInternal = imgBag.getMinLongitude();

            // Convert internal format to degrees
            double maxNorthDegrees = CoordUtils.toWGS84(maxNorthInternal);
            double minSouthDegrees = CoordUtils.toWGS84(minSouthInternal);
            double maxEastDegrees = CoordUtils.toWGS84(maxEastInternal);
            double minWestDegrees = CoordUtils.toWGS84(minWestInternal);

            // North starts at the Mercator limit, so the whole-world branch only needs to set
            // west, south and east.
            double north = 85.05112877980659;
            double south;
            double east;

            // For world maps, use the full Mercator extent
            if (useMercatorOverride) {
                // minSouthDegrees and maxEastDegrees keep the file's values here and still go to
                // buildMapSet as coverage edges.
                minWestDegrees = -180.0;
                south = -85.05112877980659;
                east = 180.0;
            } else {
                // Clamp to the Mercator latitude limits
                north = Math.min(maxNorthDegrees, 85.05112877980659);
                minSouthDegrees = Math.max(minSouthDegrees, -85.05112877980659);
                
                double latSpan = north - minSouthDegrees;
                double lonSpan = maxEastDegrees - minWestDegrees;
                
                // A box with no height or no width after clamping cannot be squared. This plain
                // Exception is not an IOException, so it reaches the caller rather than producing
                // null.
                if (latSpan == 0 || lonSpan == 0) {
                    throw new Exception();
                }
                
                // Extend the shorter side so the bounds become square
                if (latSpan > lonSpan) {
                    // Taller than wide, so longitude is stretched. With north 48, south 44, west
                    // 2, east 4, latSpan is 4 and west moves to 4 - 4 = 0. A box whose east edge
                    // is negative grows eastward instead.
                    if (maxEastDegrees < 0) {
                        east = minWestDegrees + latSpan;
                    } else {
                        minWestDegrees = maxEastDegrees - latSpan;
                        east = maxEastDegrees;
                    }
                    south = minSouthDegrees;
                } else if (north > 0) {
                    east = maxEastDegrees;
                    south = north - lonSpan;
                } else {
                    north = minSouthDegrees + lonSpan;
                    east = maxEastDegrees;
                    south = minSouthDegrees;
                }
            }

            // Calculate zoom levels and build map
            int[] zoomLevels = imgBag.getAproxGMapslevel();
            
            // A file named topo.img gives the code topo. A name shorter than four characters
            // throws StringIndexOutOfBoundsException, which the IOException handler does not
            // catch.
            String mapCode = imgFile.getName().substring(0, imgFile.getName().length() - 4);
            mapSource = buildMapSet(
                zoomLevels[1], zoomLevels[0], tileSizePx, useMercator,
                south, minWestDegrees, north, east,
                minSouthDegrees, maxEastDegrees, imgFile.getAbsolutePath(), mapCode
            );
            
        } catch (IOException e) {
            // Map will remain null
        } finally {
            if (imgBag != null) {
                try {
                    imgBag.clear();
                } catch (IOException e) {
                    // A close failure keeps the map already built
                }
            }
        }

        return mapSource;
    }

    /**
     * Builds square levels from minZoom up to 21. With useMercator set, each level gets world-wide
     * corners and a power-of-two size; otherwise it gets the box's own corners and a size scaled
     * by maxZoom.
     */
    public static MapSource buildMapSet(
            int minZoom, int maxZoom,
            int tileSize,
            boolean useMercator,
            double bounds_min_y, double bounds_min_x,
            double bounds_max_y, double bounds_max_x,
            double coverage_min_y, double coverage_max_x,
            String path, String mapName) {
        
        MapSource mapSource = new MapSource();
        int zoomLevels = 22 - minZoom;
        mapSource.tiles = new TileInfo[zoomLevels];
        mapSource.setTileSize(tileSize);
        
        for (int i = 0; i < mapSource.tiles.length; i++) {
            int zoomLevel = i + minZoom;
            
            if (useMercator) {
                // With 256 px tiles, zoom 21 gives 256 × 2^21 = 536,870,912 px per side, which is
                // within int range.
                int mapSizePx = tileSize * (1 << zoomLevel);
                int tilesX = mapSizePx / tileSize;
                int remainderX = mapSizePx % tileSize;
                if (remainderX > 0) {
                    tilesX++;
                }
                int tilesY = mapSizePx / tileSize;
                int remainderY = mapSizePx % tileSize;
                if (remainderY > 0) {
                    tilesY++;
                }
                mapSource.setProjection("Mercator");
                mapSource.tiles[i] = new TileInfo(
                    mapSource, mapSizePx, mapSizePx, zoomLevel, tilesX, tilesY
                );
                // Corners go top-left, bottom-right, top-right, bottom-left, which is the order
                // RouteLabelOverlay's corner readers use as points 0 to 3.
                mapSource.tiles[i].setCorners(
                    new PixelPoint(0, 0, -180.0, 85.05112877980659, 0.0f),
                    new PixelPoint(mapSource.tiles[i].tileHeight - 1, mapSource.tiles[i].tileHeight - 1, 180.0, -85.05112877980659, 0.0f),
                    new PixelPoint(mapSource.tiles[i].tileHeight - 1, 0, 180.0, 85.05112877980659, 0.0f),
                    new PixelPoint(0, mapSource.tiles[i].tileHeight - 1, -180.0, -85.05112877980659, 0.0f)
                );
            } else {
                // Size doubles with each index and is scaled by maxZoom. For example, tileSize 256
                // and maxZoom 3 give 768 px (3 by 3 tiles) at i = 0 and 1536 px (6 by 6 tiles) at
                // i = 1.
                int mapSizePx = (tileSize << i) * maxZoom;
                int tilesX = mapSizePx / tileSize;
                int tilesY = mapSizePx / tileSize;
                mapSource.setProjection("GarminLatLon");
                mapSource.tiles[i] = new TileInfo(
                    mapSource, mapSizePx, mapSizePx, zoomLevel, tilesX, tilesY
                );
                mapSource.tiles[i].setCorners(
                    new PixelPoint(0, 0, bounds_min_x, bounds_max_y, 0.0f),
                    new PixelPoint(mapSource.tiles[i].tileHeight - 1, mapSource.tiles[i].tileHeight - 1, bounds_max_x, bounds_min_y, 0.0f),
                    new PixelPoint(mapSource.tiles[i].tileHeight - 1, 0, bounds_max_x, bounds_max_y, 0.0f),
                    new PixelPoint(0, mapSource.tiles[i].tileHeight - 1, bounds_min_x, bounds_min_y, 0.0f)
                );
            }
            
            // Marking every level axis-aligned makes RouteLabelOverlay take these maps' outlines
            // from the bounds set next.
            mapSource.tiles[i].setAxisAligned(true);
            // Coverage uses the file's south and east edges but the squared box's north and west
            // edges.
            mapSource.tiles[i].setBounds(coverage_min_y, bounds_max_y, bounds_min_x, coverage_max_x);
        }
        
        mapSource.setPath(path);
        mapSource.setCode(mapName);
        mapSource.setMapType(MapSource.MapType.IMG);
        
        return mapSource;
    }
}
