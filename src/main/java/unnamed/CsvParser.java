package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Waypoints as CSV: one row per waypoint with the columns of HEADER. Fields holding a comma, a
 * quote or a line break are quoted, quotes doubled. Reading takes the same layout; a first row
 * that does not start with a number in the latitude column is the header and is skipped.
 */
public class CsvParser {

    public static final String HEADER = "name,latitude,longitude,altitude,time,type,description";

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * Writes the track's waypoints to dir + track.buildFileName(".csv"); the track's source path
     * becomes that file. Returns false when the file can't be written.
     */
    public static boolean writeCsv(Track track, String dir) {
        String path = dir + track.buildFileName(".csv");
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        SimpleDateFormat tf = timeFormat();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(HEADER);
            w.write("\n");
            for (Waypoint wp : track.getWaypoints()) {
                w.write(quote(wp.getName()));
                w.write("," + wp.latitude + "," + wp.longitude + "," + wp.altitude + ",");
                w.write(wp.date != null ? tf.format(wp.date) : "");
                w.write("," + quote(wp.getTypeName()) + "," + quote(wp.getDescription()) + "\n");
            }
        } catch (Exception e) {
            return false;
        }
        track.setSourcePath(path);
        return true;
    }

    /**
     * Reads waypoints from a CSV stream into a new track named after the file. Rows with too few
     * columns or coordinates that don't parse are skipped.
     */
    public static Track parse(String path, InputStream stream) {
        Track track = new Track();
        if (path != null) TrackImport.setTrackNameFromPath(track, path);
        track.sourcePath = path;
        List<Waypoint> wpts = new ArrayList<>();
        SimpleDateFormat tf = timeFormat();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // a quoted field can span lines
                while (countQuotes(line) % 2 == 1) {
                    String next = r.readLine();
                    if (next == null) break;
                    line += "\n" + next;
                }
                List<String> f = split(line);
                if (f.size() < 3) continue;
                double lat, lon;
                try {
                    lat = Double.parseDouble(f.get(1).trim());
                    lon = Double.parseDouble(f.get(2).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) continue;
                float alt = 0;
                if (f.size() > 3 && !f.get(3).trim().isEmpty()) {
                    try {
                        alt = Float.parseFloat(f.get(3).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                Date date = new Date();
                if (f.size() > 4 && !f.get(4).trim().isEmpty()) {
                    try {
                        date = tf.parse(f.get(4).trim());
                    } catch (ParseException ignored) {
                    }
                }
                int type = 0;
                if (f.size() > 5 && !f.get(5).isEmpty())
                    type = Waypoint.getTypeRegistry().getTypeByName(f.get(5)).iconIndex;
                String desc = f.size() > 6 ? f.get(6) : "";
                wpts.add(new Waypoint(track, 0, 0, lon, lat, alt, date, type, f.get(0), desc));
            }
        } catch (Exception e) {
            // keep the rows read before the error
        }
        track.getWaypoints().addAll(wpts);
        return track;
    }

    private static int countQuotes(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '"') n++;
        return n;
    }

    public static String quote(String s) {
        if (s == null) return "";
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
            return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    public static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else inQuotes = false;
                } else cur.append(c);
            } else if (c == '"') inQuotes = true;
            else if (c == ',') {
                out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }
}
