/*
 * Builds a tiled MapSource from a GeoPDF file. GeoPdfReader supplies the georeferencing; when it
 * returns nothing, the result is null. Otherwise the pixel size, a start level and a level count
 * are derived. One TileInfo is created per level, each with double the previous pixel size, tile
 * counts recomputed for 512-pixel tiles, and the same four geographic corners.
 */
package unnamed;

import java.io.File;

/**
 * Loader for GeoPdf file
 */
public abstract class GeoPdfLoader {

   public static MapSource load(File pdf) throws Exception {
      GeoPdfReader geoPdfReader = new GeoPdfReader();
      GeoPdfInfo geoPdfDetails = geoPdfReader.readGeoPdf(pdf);
      if (geoPdfDetails != null) {
         // The width is read from corner2.speed and the height from corner3.bearing.
         int imgWidth = (int) geoPdfDetails.corner2.speed;
         int imgHeight = (int) geoPdfDetails.corner3.bearing;
         int w, h;
         int xTiles, yTiles;
         // Tile counts round up; for example, 1300 pixels gives 2 full tiles plus 1 partial, so 3.
         xTiles = imgWidth / 512 + (imgWidth % 512 > 0 ? 1 : 0);
         yTiles = imgHeight / 512 + (imgHeight % 512 > 0 ? 1 : 0);
         double res = geoPdfDetails.corner2.speed;
         // The start level is one below the level returned by zoomFor.
         int startLevel = TrackLayer.zoomFor(512, res, geoPdfDetails.corner0.maxLongitude, geoPdfDetails.corner0.minLongitude, geoPdfDetails.corner2.maxLongitude, geoPdfDetails.corner2.minLongitude) - 1;
         // The level count is normally 6. When startLevel + 5 exceeds 21 it becomes 22 -
         // startLevel, so the last level is 21; for example, startLevel 18 gives levels 18 to 21.
         int endLevel = startLevel + 5 > 21 ? 22 - startLevel : 6;
         MapSource mapSource = new MapSource();
         mapSource.tiles = new TileInfo[endLevel];
         mapSource.setTileSize(512);
         mapSource.setProjection("Proj4j," + geoPdfDetails.crs.getParameterString());
         for (int i = 0; i < mapSource.tiles.length; i++) {

            mapSource.tiles[i] = new TileInfo(mapSource, imgHeight, imgWidth, startLevel, xTiles, yTiles);
            // The pixel corners (0,0), (w-1,h-1), (w-1,0) and (0,h-1) are matched to corner0,
            // corner3, corner2 and corner1 respectively.
            mapSource.tiles[i].setCorners(new PixelPoint(0, 0, geoPdfDetails.corner0.minLongitude, geoPdfDetails.corner0.maxLongitude, 0f),
                    new PixelPoint(mapSource.tiles[i].tileWidth - 1, mapSource.tiles[i].tileHeight - 1, geoPdfDetails.corner3.minLongitude, geoPdfDetails.corner3.maxLongitude, 0f),
                    new PixelPoint(mapSource.tiles[i].tileWidth - 1, 0, geoPdfDetails.corner2.minLongitude, geoPdfDetails.corner2.maxLongitude, 0f),
                    new PixelPoint(0, mapSource.tiles[i].tileHeight - 1, geoPdfDetails.corner1.minLongitude, geoPdfDetails.corner1.maxLongitude, 0f));
            mapSource.tiles[i].setAxisAligned(geoPdfDetails.hasBounds);
            // Bounds are applied only when the details report them, and the same flag sets axis
            // alignment.
            if (geoPdfDetails.hasBounds)
               mapSource.tiles[i].setBounds(geoPdfDetails.bounds[0], geoPdfDetails.bounds[1], geoPdfDetails.bounds[2], geoPdfDetails.bounds[3]);

            // Each following level doubles the image size; for example, 1300 pixels becomes 2600,
            // which needs 6 tiles.
            startLevel++;
            imgWidth *= 2;
            imgHeight *= 2;

            w = imgWidth / 512 + (imgWidth % 512 > 0 ? 1 : 0);
            h = imgHeight / 512 + (imgHeight % 512 > 0 ? 1 : 0);

            xTiles = w;
            yTiles = h;
         }
         mapSource.setPath(pdf.getAbsolutePath());
         // The code is the file name with its last four characters stripped, such as a ".pdf"
         // extension.
         mapSource.setCode(pdf.getName().substring(0, pdf.getName().length() - 4));
         mapSource.setMapType(MapSource.MapType.GEOPDF);
         return mapSource;
      }
      return null;
   }

}
