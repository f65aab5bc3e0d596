/*
 * Reads comma-separated lines into a track whose waypoints are the parsed rows. A row needs at
 * least three fields: the first is passed to the point as given, the second is longitude and the
 * third latitude; an optional fourth is the name and an optional fifth the elevation, which falls
 * back to the elevation provider when missing or not numeric. Rows that fail to parse are skipped,
 * and a read error keeps the points gathered so far.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackReader {

    public Track readTrack(String file, InputStream is) {
        Track t = new Track();
        TrackImport.setTrackNameFromPath(t, file);
        List<GeoPhoto> points = new ArrayList<>();
        t.sourcePath = file;
        try (InputStreamReader ir = new InputStreamReader(is, Charset.forName("UTF-8"));
             BufferedReader bufferedReader = new BufferedReader(ir)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // split drops trailing empty fields, so "p,1.5,40.2,," has three fields and no
                // name, while "p,2.1,41.4,Gate,350" gives longitude 2.1, latitude 41.4, name Gate
                // and elevation 350.
                String[] csv = line.trim().split(",");
                GeoPhoto gp;
                double lat, lon;
                float elev;
                if (csv.length < 3) {
                    continue; // skip invalid lines
                }
                try {
                    lon = Double.parseDouble(csv[1].trim());
                    lat = Double.parseDouble(csv[2].trim());
                    if (csv.length > 4) {
                        try {
                            elev = Float.parseFloat(csv[4].trim());
                        } catch (NumberFormatException e) {
                            // fifth column is not a number, fall back to the elevation provider
                            elev = CompositeElevationProvider.getDefault().getElevation(lat, lon);
                        }

                    } else {
                        elev = CompositeElevationProvider.getDefault().getElevation(lat, lon);
                    }
                    String name ="";
                    if (csv.length > 3) {
                        name = csv[3].trim();
                    }
                    // Every point is stamped with the time of reading.
                    gp = new GeoPhoto(t, 0, 0, lon, lat, elev, new Date(), 0, csv[0], name);
                    points.add(gp);
                } catch (Exception ex) {
                    continue;
                }
            }
        } catch (Exception ex) {
            // keep the points read before the error
        }
        t.getWaypoints().addAll(points);
        return t;
    }

}
