/*
 * Opens a map file or folder as a MapSource. detectAndLoad asks MapSource.detectMapType for the
 * type, then loadMap dispatches to that type's loader. Callers must handle null, which loadMap
 * returns for OMDB, for any unlisted type, and for several types while BuildFlags.restricted is
 * set.
 */
package unnamed;

import java.io.File;

public abstract class MapSourceLoader {
    public static MapSource detectAndLoad(File file, boolean z) throws Exception {
        return loadMap(file, MapSource.detectMapType(file, z));
    }

    public static MapSource loadMap(File file, MapSource.MapType mapType) throws Exception {
        if (mapType == MapSource.MapType.OTRK) {
            // For OTRK the file is treated as a directory and its first entry passing otrk2Filter
            // is loaded. The result is null when listFiles finds no match or returns null.
            File[] listFiles = file.listFiles(FileUtils.otrk2Filter);
            if (listFiles != null && listFiles.length > 0) {
                return OruxMapLoader.loadMap(listFiles[0], null);
            }
            return null;
        } else if (mapType == MapSource.MapType.RMAP) {
            // RMAP, IMG, OZF2, GEOPDF and GEOTIFF all return null while BuildFlags.restricted is
            // set.
            if (BuildFlags.restricted) {
                return null;
            }
            return RmapFileReader.readRmap(file);
        } else if (mapType == MapSource.MapType.MAPSFORGE) {
            return MapsforgeLoader.load(file);
        } else {
            if (mapType == MapSource.MapType.IMG) {
                if (BuildFlags.restricted) {
                    return null;
                }
                return ImgMapLoader.loadImgMap(file, 512, false);
            } else if (mapType == MapSource.MapType.MBTILES || mapType == MapSource.MapType.MVT_MBTILES) {
                return MbtilesLoader.load(file);
            } else {
                if (mapType == MapSource.MapType.MAPBOX_MBTILES) {
                    return MapFileLoader.load(file);
                }
                if (mapType == MapSource.MapType.OZF2) {
                    if (BuildFlags.restricted) {
                        return null;
                    }
                    return MapLoader.load(file);
                } else if (mapType == MapSource.MapType.OMDB) {
                    return null;
                } else {
                    if (mapType == MapSource.MapType.GEOPDF) {
                        if (BuildFlags.restricted) {
                            return null;
                        }
                        return GeoPdfLoader.load(file);
                    } else if (mapType == MapSource.MapType.GEOTIFF) {
                        if (BuildFlags.restricted) {
                            return null;
                        }
                        return GeoTiffLoader.loadGeoTiff(file);
                    } else {
                        return null;
                    }
                }
            }
        }
    }
}
