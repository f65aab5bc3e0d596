/*
 * Turns a GeoTIFF file into a tiled MapSource. Its TIFF image directories are parsed, and a
 * georeference is built from them. Each directory becomes one zoom level of 512-pixel tiles whose
 * corners are pinned to the georeference corners. Returns null when no georeference or coordinate
 * system is found.
 */
package unnamed;

import java.io.File;
import java.util.List;

public abstract class GeoTiffLoader {
    public static MapSource loadGeoTiff(File file) {
        // Each parsed item is treated as an ImageFileDirectory, one per resolution level.
        List directories = TiffFileParser.parse(new FileDataSource(file)).getItems();
        GeoPdfInfo info = GeoTiffTransform.buildGeoRaster(directories);
        // Without a georeference and its CRS the image can't be placed, so null is returned.
        if (info != null && info.crs != null) {
            MapSource mapSource = new MapSource();
            mapSource.tiles = new TileInfo[directories.size()];
            mapSource.setProjection("Proj4j," + info.crs.getParameterString());
            mapSource.setTileSize(512);
            // Levels are stored smallest first (lowest zoom at index 0); reverse when the file lists
            // them the other way.
            boolean reversed = directories.size() > 1 && ((ImageFileDirectory) directories.get(0)).getImageWidth().intValue() > ((ImageFileDirectory) directories.get(directories.size() - 1)).getImageWidth().intValue();

            for (int level = 0; level < mapSource.tiles.length; ++level) {
                ImageFileDirectory directory = (ImageFileDirectory) directories.get(reversed ? mapSource.tiles.length - 1 - level : level);
                int length = directory.getImageLength().intValue();
                int width = directory.getImageWidth().intValue();
                // Ceiling division: a width of 1100 gives 2 full tiles of 512 plus a 76-pixel
                // remainder, so 3 columns.
                int columns = width / 512 + (width % 512 > 0 ? 1 : 0);
                int rows = length / 512 + (length % 512 > 0 ? 1 : 0);
                double widthValue = (double) width;
                double topLeftMax = info.corner0.maxLongitude;
                double topLeftMin = info.corner0.minLongitude;
                double topRightMax = info.corner2.maxLongitude;
                double topRightMin = info.corner2.minLongitude;
                // The zoom comes from TrackLayer.zoomFor using the tile size, the image width and
                // the values of corner0 and corner2. TileInfo receives one less than that result.
                int zoom = TrackLayer.zoomFor(512, widthValue, topLeftMax, topLeftMin, topRightMax, topRightMin);
                mapSource.tiles[level] = new TileInfo(mapSource, length, width, zoom - 1, columns, rows);
                // corner0 is pinned to pixel (0,0), corner2 to the top-right, corner3 to the
                // bottom-right and corner1 to the bottom-left, using this level's tileWidth and
                // tileHeight.
                mapSource.tiles[level].setCorners(new PixelPoint(0, 0, info.corner0.minLongitude, info.corner0.maxLongitude, 0.0F), new PixelPoint(mapSource.tiles[level].tileWidth - 1, mapSource.tiles[level].tileHeight - 1, info.corner3.minLongitude, info.corner3.maxLongitude, 0.0F), new PixelPoint(mapSource.tiles[level].tileWidth - 1, 0, info.corner2.minLongitude, info.corner2.maxLongitude, 0.0F), new PixelPoint(0, mapSource.tiles[level].tileHeight - 1, info.corner1.minLongitude, info.corner1.maxLongitude, 0.0F));
                // Bounds are set only when the georeference has them, and the same flag marks the
                // level as axis-aligned.
                mapSource.tiles[level].setAxisAligned(info.hasBounds);
                if (info.hasBounds) {
                    mapSource.tiles[level].setBounds(info.bounds[0], info.bounds[1], info.bounds[2], info.bounds[3]);
                }
            }

            mapSource.setPath(file.getAbsolutePath());
            String name = file.getName();
            // 46 is '.', so the code is the file name up to its last dot, or the whole name
            // when it has no dot.
            int dot = name.lastIndexOf(46);
            mapSource.setCode(dot >= 0 ? name.substring(0, dot) : name);
            mapSource.setMapType(MapSource.MapType.GEOTIFF);
            return mapSource;
        } else {
            return null;
        }
    }
}
