/*
 * Parses a map calibration text file into a TrackLayer. Fixed header lines give the image name,
 * image file, datum, an optional MSF scale and the projection name. A loop then handles Point,
 * MMPXY, MMPLL, Projection Setup and IWH lines, multiplying pixel values by coeficiente.
 * Afterwards sortCorners reorders markers and paths. For mode 6 applyGridOffsets shifts the
 * markers' grid values, and for mode 2 reprojectPoints converts them. A wrong header or a missing
 * image throws an Exception with a localized message.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public abstract class OziMapLoader {
    /**
     * The 25 letters without "i". applyGridOffsets maps a letter's index to column idx % 5 and row
     * 4 - idx / 5; for example "g" is index 6, giving offsets 100000 and 300000.
     */
    public static final String[] LETTERS = {"a", "b", "c", "d", "e", "f", "g", "h", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

    public static TrackLayer loadMap(File sourceFile) throws Exception {
        TrackLayer mapSource = new TrackLayer();
        try (BufferedReader reader = new BufferedReader(new FileReader(sourceFile))) {
            if (!reader.readLine().trim().contains("OziExplorer Map Data File")){
                throw new Exception(Aplicacion.instance.getString(R.string.no_ozf2));
            }
            String imagePath = reader.readLine().trim();
            // Characters that cannot appear in a file name become spaces, and image extensions are
            // then dropped, leaving the name stored in path.
            imagePath=imagePath.replaceAll("<", " ").replaceAll(">", " ").replaceAll("\"", " ").replaceAll("'", " ");
            imagePath=imagePath.replaceAll(":", " ").replaceAll("\\?", " ").replaceAll("/", " ").replaceAll("\\|", " ");
            imagePath=imagePath.replaceAll("\\*", " ").replaceAll("\\\\", " ");
            imagePath=imagePath.replaceAll(".png", "");
            imagePath=imagePath.replaceAll(".bmp", "");
            imagePath=imagePath.replaceAll(".jpg", "");
            imagePath=imagePath.replaceAll(".ozf2", "");

            mapSource.path = imagePath;
            // The third line names the image relative to the map file's directory. If that file is
            // missing, the stripped name plus ".ozf2" in the same directory is tried before
            // failing.
            String imagePathTemp = sourceFile.getParent() + File.separator + reader.readLine().trim();
            mapSource.description = imagePathTemp;
            File file = new File(imagePathTemp);
            if (!file.exists()){
                File file1 = new File(sourceFile.getParent(), imagePath+".ozf2");
                if (file1.exists()){
                    mapSource.description = file1.getAbsolutePath();
                }
                else {
                    throw new Exception(Aplicacion.instance.getString(R.string.no_img_ozf2));
                }
            }

            reader.readLine();
            String line = reader.readLine();
            String[] split = line.split(",");
            String name = split[0];
            double wgs84_lon = 0, wgs84_lat = 0;
            // Auto shift datum lines become WGS 84 with offsets from fields 2 and 3 divided by
            // 3600; for example, a field of 36 adds 0.01.
            if (name.toLowerCase().trim().startsWith("auto shift")) {
                name = "WGS 84";
                wgs84_lon = Double.parseDouble(split[2].trim()) / 3600.0;
                wgs84_lat = Double.parseDouble(split[3].trim()) / 3600.0;
            }
            Datum ellipsoid = DatumRegistry.resolveDatum(name, 1);
            mapSource.overlay = ellipsoid;
            line = reader.readLine();
            // With "MSF,2" coeficiente becomes 0.5, halving every pixel value read later. A value
            // that is non-positive, unparsable or malformed keeps 1. This line is consumed even
            // when it is not MSF.
            float coeficiente = 1;
            if (line != null && line.startsWith("MSF")) {
                String[] split2 = line.split(",");
                if (split2.length == 2) {
                    try {
                        float msf = (float) Double.parseDouble(split2[1].trim());
                        if (msf > 0) {
                            coeficiente = (float) 1 / msf;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            reader.readLine();
            reader.readLine();
            line = reader.readLine();
            // The projection name is kept for detectProjection, which runs only when a Projection
            // Setup line is reached.
            String projectionName = line.split(",")[1].trim();
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Point")) {
                    TrackPoint mp = new TrackPoint();
                    split = line.split(",");
                    try {
                        // Fields 2 and 3 are the scaled pixel values. Fields 6-8 and 9-11 are
                        // degrees, minutes and hemisphere, so "45, 30.0, S" gives -45.5 in
                        // maxLongitude. Any missing or unparsable field drops the whole point,
                        // because the add comes last.
                        mp.speed = Integer.parseInt(split[2].trim()) * coeficiente;
                        mp.bearing = Integer.parseInt(split[3].trim()) * coeficiente;
                        if (!split[6].trim().isEmpty()) {
                            mp.maxLongitude = wgs84_lon + Double.parseDouble(split[6].trim()) + Double.parseDouble(split[7].trim()) / 60;
                            mp.minLongitude = wgs84_lat + Double.parseDouble(split[9].trim()) + Double.parseDouble(split[10].trim()) / 60;
                            if (split[8].trim().equalsIgnoreCase("N")) {
                                mp.visible = true;
                            } else {
                                mp.maxLongitude = -mp.maxLongitude;
                            }
                            if (!split[11].trim().equalsIgnoreCase("E")) {
                                mp.minLongitude = -mp.minLongitude;
                            }
                        }
                        if (!split[14].trim().isEmpty()) {
                            mp.minLatitude = Double.parseDouble(split[14].trim());
                            mp.maxLatitude = Double.parseDouble(split[15].trim());
                            mp.name = split[13].trim();
                            // visible ends up false only when a seventeenth field equals "S".
                            mp.visible = split.length <= 16 || !split[16].trim().equalsIgnoreCase("S");
                        }
                        mapSource.markers.add(mp);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("MMPXY")) {
                    TrackPoint mp = new TrackPoint();
                    // The point is added before parsing. Unlike Point lines, a malformed MMPXY
                    // line is not caught and aborts loading.
                    mapSource.paths.add(mp);
                    split = line.split(",");
                    int idx = Integer.parseInt(split[2].trim());
                    int mx = Integer.parseInt(split[3].trim());
                    mp.speed = idx * coeficiente;
                    mp.bearing = mx * coeficiente;
                } else if (line.startsWith("MMPLL")) {
                    split = line.split(",");
                    // The index in the file is 1-based, so "MMPLL,1,..." updates paths.get(0);
                    // indexes beyond the list are ignored.
                    int idx = Integer.parseInt(split[1].trim()) - 1;
                    if (mapSource.paths.size() > idx) {
                        TrackPoint mp = mapSource.paths.get(idx);
                        mp.minLongitude = wgs84_lat + Double.parseDouble(split[2].trim());
                        mp.maxLongitude = wgs84_lon + Double.parseDouble(split[3].trim());
                    }
                } else if (line.startsWith("Projection Setup")) {
                    mapSource.title = line;
                    mapSource.mode = CoordinateSystems.detectProjection(projectionName, line, 1);
                    // formatCoordinates sees only the markers parsed so far, so it relies on Point
                    // lines coming before this line.
                    mapSource.title = CoordinateSystems.formatCoordinates(mapSource.mode, mapSource.title, mapSource.markers, 1);
                } else if (line.startsWith("IWH")) {
                    split = line.split(",");
                    mapSource.scale = Integer.parseInt(split[3].trim()) * coeficiente;
                    // Field 3 goes to scale and field 2 to rotation, both multiplied by
                    // coeficiente.
                    mapSource.rotation = Integer.parseInt(split[2].trim()) * coeficiente;
                }
            }
            sortCorners(mapSource.markers);
            sortCorners(mapSource.paths);
            if (mapSource.mode == 6) {
                applyGridOffsets(mapSource);
            }
            if (mapSource.mode ==2){
                // points shares the markers list, so the reprojection below changes both.
                mapSource.points=mapSource.markers;
                reprojectPoints(mapSource);
            }
            return mapSource;
        }
    }

    // offsets the coordinates by the 100 km square named by the single grid letter
    public static void applyGridOffsets(TrackLayer source) {
        // Returns at once when the first marker has no grid values. Offsets apply only when that
        // marker's name is a single letter. A letter missing from LETTERS leaves idx at 25, giving
        // offsets 0 and -100000.
        if (Double.isNaN(source.markers.get(0).minLatitude)) {
            return;
        }
        if (source.markers.get(0).name.length() == 1) {
            for (int m = 0; m < source.markers.size(); m++) {
                String square = source.markers.get(m).name.trim().toLowerCase();
                int idx = 0;
                while (idx < 25) {
                    if (square.compareToIgnoreCase(LETTERS[idx]) == 0) {
                        break;
                    }
                    idx++;
                }
                source.markers.get(m).minLatitude += (idx % 5) * 100000;
                source.markers.get(m).maxLatitude += (4 - idx / 5) * 100000;
            }
        }
    }

    public static void reprojectPoints(TrackLayer source) {
        if (Double.isNaN(source.markers.get(0).minLatitude)) {
            return;
        }
        int utmZone;
        try {
            // The first marker's name is the reference zone; if it is not an integer, nothing is
            // converted.
            utmZone = Integer.parseInt(source.markers.get(0).name);
        } catch (Exception ignored) {
            return;
        }
        MapLayer mapper = (MapLayer) ProjectionRegistry.fromSpec(source);
        double[] utmCoords = new double[]{0, 0};
        double[] latLon = new double[]{0, 0};
        for (int m = 0; m < source.markers.size(); m++) {
            TrackPoint point = source.markers.get(m);
            // Every marker's name must parse as an integer, or the exception leaves this method.
            // Markers already in the reference zone are skipped.
            int pointZone = Integer.parseInt(point.name);
            if (pointZone == utmZone) {
                continue;
            }
            mapper.setZone(pointZone);
            // Converts inverse with the point's own zone, then forward with the reference zone,
            // reusing one mapper and two scratch arrays.
            mapper.applyInverse(point.minLatitude, point.maxLatitude, utmCoords);
            mapper.setZone(utmZone);
            mapper.applyForward(utmCoords[0], utmCoords[1], latLon);
            point.minLatitude = latLon[0];
            point.maxLatitude = latLon[1];
        }
    }

    // moves the top-left, bottom-right and top-right calibrated points to the first three positions
    public static void sortCorners(ArrayList<TrackPoint> points) {
        // Lists with fewer than four points are left unchanged. In each pass a point whose
        // minLatitude and minLongitude are both NaN is never chosen. Example (x,y) points (0,0),
        // (100,100), (100,0), (0,100): pass one keeps (0,0), pass two brings (100,100) to index 1
        // by the largest x+y, and pass three brings (100,0) to index 2 by the largest x-y.
        if (points == null || points.size() < 4) {
            return;
        }

        // An uncalibrated first point starts with a very large bound, so any calibrated candidate
        // replaces it; the later passes use a very negative bound for the same reason.
        float best = (Double.isNaN(points.get(0).minLatitude) && Double.isNaN(points.get(0).minLongitude)) ? 2.1474836E09F : points.get(0).speed + points.get(0).bearing;

        int i;
        for (i = 1; i < points.size(); i++) {
            if (points.get(i).speed + points.get(i).bearing < best && !(Double.isNaN(points.get(i).minLatitude) && Double.isNaN(points.get(i).minLongitude))) {
                best = points.get(i).speed + points.get(i).bearing;
                TrackPoint aux = points.get(0);
                points.set(0, points.get(i));
                points.set(i, aux);
            }
        }

        best = (Double.isNaN(points.get(1).minLatitude) && Double.isNaN(points.get(1).minLongitude)) ? -2.1474836E09F : points.get(1).speed + points.get(1).bearing;
        for (i = 2; i < points.size(); i++) {
            if (points.get(i).speed + points.get(i).bearing > best && !(Double.isNaN(points.get(i).minLatitude) && Double.isNaN(points.get(i).minLongitude))) {
                best = points.get(i).speed + points.get(i).bearing;
                TrackPoint aux = points.get(1);
                points.set(1, points.get(i));
                points.set(i, aux);
            }
        }

        best = (Double.isNaN(points.get(2).minLatitude) && Double.isNaN(points.get(2).minLongitude)) ? -2.1474836E09F : points.get(2).speed - points.get(2).bearing;
        for (i = 3; i < points.size(); i++) {
            if (points.get(i).speed - points.get(i).bearing > best && !(Double.isNaN(points.get(i).minLatitude) && Double.isNaN(points.get(i).minLongitude))) {
                best = points.get(i).speed - points.get(i).bearing;
                TrackPoint aux = points.get(2);
                points.set(2, points.get(i));
                points.set(i, aux);
            }
        }
    }
}
