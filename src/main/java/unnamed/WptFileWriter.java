/*
 * Writes one waypoint as a complete GPX 1.1 document into a "wpts" folder under the app directory,
 * naming the file by id plus an optional copy suffix. It returns false when the folder can't be
 * made or writing fails, and true otherwise.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps a GPX copy of a named waypoint as the database saves it: wpts/&lt;id&gt;[_&lt;copy&gt;].gpx in the app's folder.
 */
public final class WptFileWriter {

    private WptFileWriter() {
    }

    public static boolean write(Waypoint waypoint, long id, int copy) {
        File dir = new File(Aplicacion.instance.settings.appDir, "wpts");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // Example: id 42 with copy 0 gives 42.gpx, and copy 3 gives 42_3.gpx; a negative copy also
        // gets no suffix.
        File file = new File(dir, id + (copy > 0 ? "_" + copy : "") + ".gpx");
        // Times are written in UTC with a literal Z. A new formatter per call means no
        // SimpleDateFormat instance is shared between calls.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The writer is closed on both paths, and an IOException at any step, including the close,
        // returns false.
        try (Writer bw = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"" + Aplicacion.instance.getString(com.obdera.oruxmapsIGN.R.string.msg_acercade0) + "\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:om=\"http://www.mapapp.example/mapextensions/1/0\">\n");
            GpxWriter.writeWaypoint(waypoint, bw, "%.8f", timeFormatter);
            bw.write("</gpx>\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
