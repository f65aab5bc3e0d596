/*
 * Loads a raster map by reading the calibration file that sits beside the input file, then opening
 * the raster it names. OziMapLoader parses the calibration. An unknown datum or projection throws.
 * Any failure while reading the raster or fitting the projection makes load return null. Each
 * raster level becomes a TileInfo with a zoom derived from its resolution and corners taken from
 * the calibration pins. Path, code, projection name and title are copied onto the result.
 */
package unnamed;

import java.io.File;

public abstract class MapLoader {

    public static MapSource load (File inputFile) throws Exception {
        String filePath = inputFile.getAbsolutePath();
        // Drops the last four characters and appends "map", e.g. "chart.ozf2" becomes "chart.map".
        filePath = filePath.substring(0,filePath.length()-4) + "map";
        File mapFile = new File(filePath);

        MapSource map = new MapSource();
        TrackLayer warper = OziMapLoader.loadMap(mapFile);
        if (warper.overlay == null)
            throw new Exception("Unknown Datum: " + mapFile.getName());
        if (warper.mode == 0)
            throw new Exception("Unknown Projection: " + mapFile.getName());
        warper.points = warper.markers;

        try {
            try(RasterReader reader = new RasterReader(new File(warper.description)))
            {
                reader.open();
                int x, scale;
                // Scale enlarges tiles to 256 pixels: tileSize 64 gives scale 4. A size that does
                // not divide 256, such as 100, or a non-positive size keeps scale 1.
                if (reader.tileSize <= 0 || (scale = 256 / reader.tileSize) <= 0 || (256%reader.tileSize)!=0) scale = 1;
                map.setTileSize(reader.tileSize*scale);
                // When the first point's minLongitude is NaN, corners are projected; otherwise the
                // projection is computed from the points.
                if (Double.isNaN(warper.points.get(0).minLongitude))
                    MapCalibrator.projectCorners(warper, reader.tileSize*scale);
                else
                    MapCalibrator.computeProjection(warper, reader.tileSize*scale);

                x = reader.tiles.length;
                // Keeps no more levels than warper.index, since zooms count down from it.
                if (x > warper.index) x = warper.index;

                map.tiles = new TileInfo[x];
                map.raw = false;
                double ln2 = Math.log(2);
                // Fills the array back to front, so reader level 0 lands in map.tiles[x-1].
                for(int count = x-1; count >= 0; count--) {
                    RasterReader.Tile strip = reader.tiles[x-count-1];
                    // Rounds log2(100 / resolution): resolution 100 gives warper.index, and
                    // resolution 25 gives warper.index - 2.
                    int zoom = warper.index - (int)(Math.log(100.0 / strip.resolution) / ln2 + 0.5);
                    // Dimensions are divided by scale, rounding up: width 1001 with scale 4 gives
                    // 251.
                    map.tiles[count] =	new TileInfo(map, strip.pixelY, strip.pixelX, zoom,
                            strip.width / scale + (strip.width%scale>0 ?1 :0) ,
                            strip.height / scale + (strip.height%scale>0 ?1 :0));
                    map.tiles[count].setCorners(
                            new PixelPoint(0, 0,
                                    warper.pins[0].minLongitude,
                                    warper.pins[0].maxLongitude, 0),
                            new PixelPoint(strip.pixelX - 1, strip.pixelY - 1,
                                    warper.pins[1].minLongitude,
                                    warper.pins[1].maxLongitude, 0),
                            new PixelPoint(strip.pixelX - 1, 0,
                                    warper.pins[2].minLongitude,
                                    warper.pins[2].maxLongitude, 0),
                            new PixelPoint(0, strip.pixelY - 1,
                                    warper.pins[3].minLongitude,
                                    warper.pins[3].maxLongitude, 0));
                }

                map.setPath(warper.description);
                map.setCode(warper.path);
                map.setProjection(ProjectionRegistry.projectionNames[warper.mode]);
                // A non-empty title is appended to the projection name after a comma.
                if (warper.title != null && !warper.title.isEmpty())
                    map.setProjection(map.getProjection() + "," + warper.title);
                map.setName(warper.title);
            }
        }
        catch (Exception e) {
            return null;
        }
        map.setMapType(MapSource.MapType.OZF2);
        return map;
    }
}
