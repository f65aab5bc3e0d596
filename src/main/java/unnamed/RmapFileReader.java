/*
 * Builds a MapSource from an .rmap file. It parses the header text line by line into a TrackLayer,
 * calibrates that layer, then turns each header entry into a TileInfo that shares the layer's four
 * corner pins. The header is opened in try-with-resources, and parse() must run before text,
 * sampling, tileSize and entries are read. Unreadable headers, unsupported projections or datums,
 * and malformed numbers all end in an exception.
 */
package unnamed;

import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;

/**
 * Reads .rmap files and converts them to MapSource.
 * Parses coordinate system (Projection), datum, bitmap size and calibration
 * points from the header text, and builds the tiles listed in the header entries.
 */
public abstract class RmapFileReader {

    public static MapSource readRmap(File file) throws Exception {
        MapSource ms;
        try (RmapFile.RmapHeader header = new RmapFile.RmapHeader(file)) {
            header.parse();
            // A null text after parse means the header could not be read, and the error message
            // comes from err_bad_nmi.
            if (header.text == null) {
                String err = Aplicacion.instance.getResources().getString(R.string.err_bad_nmi);
                throw new Exception(err);
            }

            ms = new MapSource();
            int reduccion = 1;

            // The reduction factor is 256 / sampling only when sampling divides 256 exactly.
            // Sampling 64 gives 4. Sampling 100 stays at 1 because 256 % 100 is not zero. Sampling
            // above 256 gives divisor 0 and also stays at 1. The factor multiplies the tile size
            // and divides each entry's width and height.
            if (header.sampling > 0) {
                int divisor = 256 / header.sampling;
                if (divisor > 0) {
                    if (256 % header.sampling == 0) {
                        reduccion = divisor;
                    }
                }
            }

            TrackLayer mapN = new TrackLayer();


            // Header lines must be separated by CRLF. With bare LF the whole text is one line,
            // which matches a key only at its start.
            String[] lineas = header.text.split("\r\n");
            for (int i = 0; i < lineas.length; i++) {
                String linea = lineas[i];
                if (linea.startsWith("Projection")) {

                    // Field 1 is the projection name, defaulting to "Lat/Long" when absent. Fields
                    // 2 onward are trimmed and rejoined with commas. For example,
                    // "Projection,Name, a , b" gives datos "a,b". With two fields or fewer, datos
                    // stays null.
                    String[] arg = linea.split(",");
                    String datos = null;
                    if (arg.length > 2) {
                        //concatena
                        datos = "";
                        for (int a = 2; a < arg.length; a++
                             ) {
                            datos += arg[a].trim() + ",";
                        }
                        datos = datos.substring(0, datos.length() - 1);
                    }

                    // A key of 0 means the projection is unsupported. The raw parameters stay in
                    // title until formatCoordinates rewrites it after the loop.
                    int key = CoordinateSystems.detectProjection(arg.length > 1 ? arg[1].trim() : "Lat/Long", datos, 0);
                    mapN.mode = key;
                    mapN.title = datos;
                    if (key == 0) {
                        Log.e("oruxmaps-MapaReader->", header.text);
                        // unsupported projection
                        String err = Aplicacion.instance.getResources().getString(R.string.err_bad_pns);
                        throw new Exception(err);
                    }

                } else if (linea.startsWith("Datum")) {
                    // A line without "=" throws ArrayIndexOutOfBoundsException here and in the
                    // Bitmap branches, and non-numeric values throw NumberFormatException.
                    String sdatum = linea.split("=")[1].trim();
                    mapN.overlay = DatumRegistry.resolveDatum(sdatum, 0);
                    if (mapN.overlay == null) {
                        throw new Exception("datum not supported:" + linea.split("=")[1]);
                    }

                } else if (linea.startsWith("BitmapWidth")) {
                    mapN.rotation = (float) Double.parseDouble(linea.split("=")[1]);
                } else if (linea.startsWith("BitmapHeight")) {
                    mapN.scale = (float) Double.parseDouble(linea.split("=")[1]);
                } else if (linea.startsWith("<Calibration>")) {
                    // Reuses i, so scanning starts at the <Calibration> line itself and runs until
                    // </Calibration>. The break after this loop ends header parsing, so any key
                    // that follows the calibration block is ignored.
                    for (; i < lineas.length; i++) {
                        linea = lineas[i];
                        if (linea.startsWith("P")) {

                            // The value after "=" is split on commas. Fields 0 and 1 are parsed as
                            // floats into speed and bearing, and field 2 is kept as the
                            // description.
                            String[] ss = linea.split("=")[1].split(",");

                            TrackPoint p = new TrackPoint();
                            p.speed = (float) Double.parseDouble(ss[0]);
                            p.bearing = (float) Double.parseDouble(ss[1]);


                            p.description = ss[2];

                            // A third field of anything but exactly three characters means a
                            // lat/lon pair. Fields 3 and 4 go to minLongitude and maxLongitude,
                            // and visible is true when the second value is at least 0. A
                            // three-character field such as "30N" splits into name "30" and
                            // description "N", the hemisphere check on that character sets
                            // visible, and fields 3 and 4 go to minLatitude and maxLatitude.
                            if (ss[2] == null || ss[2].length() != 3) {
                                //lat lon
                                p.minLongitude = Double.parseDouble(ss[3]);
                                p.maxLongitude = Double.parseDouble(ss[4]);
                                p.visible = p.maxLongitude >= 0;
                            } else {
                                //utm
                                p.name = ss[2].substring(0, 2);
                                p.description = ss[2].substring(2);
                                p.visible = MapLayer.isNorthern(p.description.charAt(0));
                                p.minLatitude = Double.parseDouble(ss[3]);
                                p.maxLatitude = Double.parseDouble(ss[4]);
                            }
                            mapN.points.add(p);
                        } else {
                            if (linea.startsWith("</Calibration>")) {
                                break;
                            }
                        }
                    }
                    break;
                }
            }


            mapN.title = CoordinateSystems.formatCoordinates(mapN.mode, mapN.title, mapN.points, 0);

            // Only the first point decides the path: a NaN minLongitude selects projectCorners,
            // and anything else selects computeProjection. An empty point list throws
            // IndexOutOfBoundsException here.
            if (Double.isNaN(mapN.points.get(0).minLongitude)) {
                MapCalibrator.projectCorners(mapN, header.tileSize * reduccion);
            } else {
                MapCalibrator.computeProjection(mapN, header.tileSize * reduccion);
            }

            //merge with nmi values
            ms.tiles = new TileInfo[header.entries.length];
            ms.setTileSize(header.tileSize * reduccion);
            int x = 0;
            // Tiles are stored in reverse, with entry i going to slot length - 1 - i and receiving
            // mapN.index - i. Corner pixel coordinates shift right by one more bit for each entry.
            // A pin at pixel 1000 becomes 1000 for entry 0, 500 for entry 1 and 250 for entry 2.
            for (int i = 0; i < header.entries.length; i++) {
                int ind = header.entries.length - i - 1;
                ms.tiles[ind] = new TileInfo(ms, header.entries[i].id, header.entries[i].level, mapN.index - i, header.entries[i].width / reduccion, header.entries[i].height / reduccion);
                // The same four pins serve every tile. Only their pixel positions are shifted, and
                // the two coordinate values pass through unchanged.
                TrackPoint pp1 = mapN.pins[0];
                TrackPoint pp2 = mapN.pins[1];
                TrackPoint pp3 = mapN.pins[2];
                TrackPoint pp4 = mapN.pins[3];

                ms.tiles[ind].setCorners(
                        new PixelPoint((int) pp1.speed >> x, (int) pp1.bearing >> x, pp1.minLongitude, pp1.maxLongitude, 0f),
                        new PixelPoint((int) pp2.speed >> x, (int) pp2.bearing >> x, pp2.minLongitude, pp2.maxLongitude, 0f),
                        new PixelPoint((int) pp3.speed >> x, (int) pp3.bearing >> x, pp3.minLongitude, pp3.maxLongitude, 0f),
                        new PixelPoint((int) pp4.speed >> x, (int) pp4.bearing >> x, pp4.minLongitude, pp4.maxLongitude, 0f));
                x++;
            }

            ms.setPath(file.getAbsolutePath());
            // Drops the last five characters, the length of ".rmap". A shorter name throws
            // StringIndexOutOfBoundsException.
            ms.setCode(file.getName().substring(0, file.getName().length() - 5));
            // The projection string is the registry name at index mode, with the formatted title
            // appended after a comma when it is non-empty. The name is set to that same title,
            // which may be null.
            ms.setProjection(ProjectionRegistry.projectionNames[mapN.mode]);
            if (mapN.title != null && !mapN.title.isEmpty()) {
                ms.setProjection(ms.getProjection() + "," + mapN.title);
            }
            ms.setName(mapN.title);
            ms.setMapType(MapSource.MapType.RMAP);
        }

        return ms;
    }

}
