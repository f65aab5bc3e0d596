/*
 * Serializes a Track to GPX 1.1 XML, either to a file through saveGpxFile or to an in-memory byte
 * buffer through toGpxBytes; both open a writer in the chosen charset and hand it to writeGpx.
 * writeGpx writes the header and the metadata, including bounds from computeBounds. It then writes
 * every waypoint via writeWaypoint and, when the track has a current segment, one trk element
 * whose non-empty segments go through writeTrackSegment and, per point, writeTrackPointExtensions.
 * Custom data goes into om:ext elements, and writeExtensions writes the overlays. Numbers use
 * Locale.US so decimals always use a dot, and times are UTC with milliseconds.
 */
package unnamed;

import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class GpxWriter {

    /**
     * Returns {minLat, maxLat, minLon, maxLon} over all points of all segments, or null when no
     * point was seen. The slots start at Integer.MAX_VALUE/MIN_VALUE so the first point overwrites
     * all four; e.g. points (lat 40, lon -3) and (lat 41, lon -4) give {40, 41, -4, -3}.
     */
    public static double[] computeBounds(List<TrackPath> segs) {
        double[] data = new double[]{Integer.MAX_VALUE,Integer.MIN_VALUE,Integer.MAX_VALUE,Integer.MIN_VALUE};
        for(TrackPath seg : segs){
            // releaseReadLock runs in finally so it happens even if iterating readPoints throws.
            try {
                for (TrackPoint2 geo : seg.readPoints()) {
                    if(geo.longitude > data[3]){
                        data[3] = geo.longitude;
                    }
                    if(geo.latitude > data[1]){
                        data[1] = geo.latitude;
                    }
                    if(geo.longitude < data[2]){
                        data[2] = geo.longitude;
                    }
                    if(geo.latitude < data[0]){
                        data[0] = geo.latitude;
                    }
                }
            } finally {
                seg.releaseReadLock();
            }
        }
        // A slot still holding its starting value means no point was read, for example when every
        // segment is empty, so the caller writes no bounds element.
        for(int i=0;i<4;i++){
            if(data[i] == Integer.MAX_VALUE || data[i] == Integer.MIN_VALUE){
                return null;
            }
        }
        return data;
    }

    /**
     * A path not ending in .gpx (case-insensitive) is treated as a folder, and the track's
     * generated file name is appended to it. Returns true only when writeGpx succeeded; exceptions
     * from opening or closing the stream are reported to the user and give false.
     */
    public static boolean saveGpxFile(String folder, Track track, boolean dumpWeb, boolean dumpPrefEx) {
        if (!folder.toLowerCase().endsWith(".gpx")) {
            final String fileName = track.buildFileName(".gpx");
            folder=new File(folder, fileName).getAbsolutePath();
        }
        boolean okay = false;
        // Write as UTF-8
        try {
            boolean written;
            // The writer is closed by try-with-resources before the media scan, so the scanned
            // file is complete.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(folder), false), "UTF-8"))) {
                // The target path is recorded on the track before writing, so it is set even if
                // the write then fails.
                track.setSourcePath(folder);
                written = GpxWriter.writeGpx(track, bw, "UTF-8", dumpWeb, dumpPrefEx);
            }
            if (written) {
                FileUtils.scanMedia(new File(folder), Aplicacion.instance);
            }
            okay = written;
        } catch (Exception e) {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, e.getMessage() != null ? e.getMessage() : "GPX"), Toast.LENGTH_SHORT, 3);
        }
        return okay;
    }

    /**
     * Writes the track with the HTML description allowed and no slope segments added, into a byte
     * buffer in the given charset. Returns null when writeGpx fails or the charset is unsupported.
     */
    public static ByteArrayOutputStream toGpxBytes(Track track, String coding) {
        final ByteArrayOutputStream bais = new ByteArrayOutputStream();
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bais, coding))) {
            if (!GpxWriter.writeGpx(track, bw, coding, true, false)) {
                return null;
            }
        } catch (Exception e) {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, e.getMessage() != null ? e.getMessage() : "GPX"), Toast.LENGTH_SHORT, 3);
            return null;
        }
        // bais is returned only after the writer is closed, which flushes the buffered characters
        // into it.
        return bais;
    }

    /**
     * Writes one om:ext per overlay with its media type and path. Escaping & before < matters: the
     * other order would turn the & of &lt; into &amp;lt;. Example: the path a<b&c becomes
     * a&lt;b&amp;c.
     */
    public static void writeExtensions(Writer bw, List<MediaOpener> opens) throws IOException {
        for (MediaOpener mo : opens) {
            bw.write("<om:ext type=\"");
            bw.write(mo.mediaType.toString());
            bw.write("\" subtype=\"0\">");
            bw.write(mo.getPath().replace("&", "&amp;").replace("<", "&lt;"));
            bw.write("</om:ext>\n");
        }
    }

    /**
     * Writes the whole document. If any write throws, it reports the error and returns false, and
     * the output may be left truncated. dumpWeb allows the HTML report in the track description;
     * dumpPrefEx allows slope segments to be added to the extras bundle.
     */
    public static boolean writeGpx(Track track, Writer bw, String coding, boolean dumpWeb, boolean dumpPrefEx) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; it is set to UTC so
        // the literal Z suffix is correct.
        final SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        final AppSettings po=Aplicacion.instance.settings
                ;
        // Seven or nine decimals for coordinates, depending on the highPrecisionCoordinates
        // setting.
        String coordinateFormat = po.highPrecisionCoordinates? "%.9f":"%.7f";
        final String prefEx = ProfileUtils.getProfilePrefs(po.profileName).getString("gpx_exp","");
        // dPrefEx marks which threshold indexes the profile's gpx_exp setting enables. Ids must be
        // separated by exactly " , ", and non-numeric entries are skipped. foundPrefEx becomes
        // true only when at least one id parses, so it implies dPrefEx is non-null, which
        // writeTrackPointExtensions relies on. Example: "0 , 3" enables heart rate and speed.
        final boolean[] dPrefEx;
        boolean foundPrefEx = false;
        if (prefEx.isEmpty()) {
            dPrefEx = null;
        } else {
            dPrefEx = new boolean[ThresholdPoint.DEFAULT_THRESHOLDS.length];
            String[] sids = prefEx.split(" , ");
            for (String id : sids) {
                try {
                    dPrefEx[Integer.parseInt(id.trim())] = true;
                    foundPrefEx = true;
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // The document time is the track's date, not the moment of export.
        final String gpxTime = timeFormatter.format(track.getDate());
        try {
            bw.write("<?xml version=\"1.0\" encoding=\"" + coding + "\" standalone=\"no\" ?>\n");

            bw.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"");
            bw.write(" creator=\"");

            bw.write(Aplicacion.instance.getString(R.string.msg_acercade0));
            if (Aplicacion.instance.settings.hasBarometer) {
                bw.write(" with Barometer");
            }
            bw.write("\" version=\"1.1\"");
            bw.write(" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\"");
            bw.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            bw.write(" xmlns:om=\"http://www.mapapp.example/mapextensions/1/0\"");
            bw.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
            bw.write("<!-- owner: " + Aplicacion.instance.getProcessLabel() + " -->\n");
            bw.write("<metadata>\n<name><![CDATA[");
            // A blank track name falls back to the app name followed by " Track".
            if (!track.getName().trim().isEmpty()) {
                bw.write(track.getName());
            } else {
                bw.write(Aplicacion.instance.getString(R.string.app_name) + " Track");
            }
            bw.write("]]></name>\n");
            if (!track.getDescription().trim().isEmpty()) {
                bw.write("<desc><![CDATA[");
                bw.write(track.getDescription());
                bw.write("]]></desc>\n");
            }
            bw.write("<link href=\"" + Aplicacion.instance.getString(R.string.website2) + "\">\n<text>" + Aplicacion.instance.getString(R.string.app_name) + "</text>\n</link>\n");
            bw.write("<time>");
            bw.write(gpxTime);
            bw.write("</time>");

            // Bounds are omitted when no segment holds any point.
            final double[] bounds = computeBounds(track.getSegments());
            if (bounds != null) {
                bw.write("<bounds maxlat=\"");
                bw.write(String.format(Locale.US, coordinateFormat, bounds[1]));
                bw.write("\" maxlon=\"");
                bw.write(String.format(Locale.US, coordinateFormat, bounds[3]));
                bw.write("\" minlat=\"");
                bw.write(String.format(Locale.US, coordinateFormat, bounds[0]));
                bw.write("\" minlon=\"");
                bw.write(String.format(Locale.US, coordinateFormat, bounds[2]));
                bw.write("\"/>\n");
            }

            //metadata

            bw.write("</metadata>\n");

            // Waypoints are written before the trk element.
            for (Waypoint wpt : track.getWaypoints()) {
                writeWaypoint(wpt, bw, coordinateFormat, timeFormatter);
            }
            // Without a current segment no trk element is written, so the file holds only metadata
            // and waypoints.
            if (track.getCurrent() != null) {
                bw.write("<trk>\n<name><![CDATA[");
                bw.write(track.getName());
                bw.write("]]></name>\n");
                bw.write("<desc><![CDATA[");

                bw.write(track.getDescription());
                // The HTML report is appended only when both the exportHtmlDescription setting and
                // dumpWeb are on; a newline separates it from a non-empty description.
                if (Aplicacion.instance.settings.exportHtmlDescription && dumpWeb) {
                    if (!track.getDescription().isEmpty()) {
                        bw.write("\n");
                    }
                    bw.write(TrackReportHtml.buildTrackHtml(track, false));
                }
                bw.write("]]></desc>\n");

                bw.write("<type>");
                bw.write(track.getTypeName());
                bw.write("</type>\n");

                bw.write("<extensions>\n");
                bw.write("<om:oruxmapsextensions>\n");
                bw.write("<om:ext type=\"TYPE\" subtype=\"0\">");
                bw.write(String.valueOf(track.typeId));
                bw.write("</om:ext>\n");
                // Slope segments are serialized with Gson (only @Expose fields) into the extras
                // under slp_sgmts, unless the extras already hold that key. A serialization
                // failure just leaves the key out.
                if (dumpPrefEx && track.getSlopeSegments() != null && (track.getExtras()==null || track.getExtras().getString("slp_sgmts") == null)) {
                    final GsonBuilder gsonb = new GsonBuilder();
                    gsonb.excludeFieldsWithoutExposeAnnotation();
                    Gson gson = gsonb.create();

                    try {
                        String jde = gson.toJson(track.getSlopeSegments());
                        track.ensureExtras().putString("slp_sgmts", jde);
                    } catch (final Exception ignored) {
                    }
                }
                // The whole extras bundle is written as JSON inside CDATA, using
                // BundleTypeAdapterFactory.
                if (track.getExtras() != null) {
                    bw.write("<om:ext type=\"BUNDLE\" subtype=\"0\"><![CDATA[");
                    final Gson gson = new GsonBuilder()
                            .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                            .create();
                    try {
                        String jde = gson.toJson(track.getExtras());
                        bw.write(jde);
                    } catch (IOException ex) {
                    }
                    // slp_sgmts is removed after writing, so the key is not left in the extras
                    // after this export.
                    track.getExtras().remove("slp_sgmts");
                    bw.write("]]></om:ext>\n");
                }
                bw.write("<om:ext type=\"DIFFICULTY\">");
                bw.write(String.valueOf(track.difficulty));
                bw.write("</om:ext>\n");

                if (!track.getOverlays().isEmpty()) {
                    writeExtensions(bw, track.getOverlays());
                }


                bw.write("</om:oruxmapsextensions>\n");
                bw.write("</extensions>\n");
                // Empty segments are skipped so that no empty trkseg is written.
                for (TrackPath ts : track.getSegments()) {
                    if (ts.size() == 0) {
                        continue;
                    }
                    writeTrackSegment(ts, coordinateFormat, bw, timeFormatter, foundPrefEx, dPrefEx);
                }
                bw.write("</trk>\n");
            }
            bw.write("</gpx>\n");
        } catch (Exception e) {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, e.getMessage() != null ? e.getMessage() : "GPX"), Toast.LENGTH_SHORT, 3);
            return false;
        }
        return true;
    }

    /**
     * Writes one trkseg: first its points while iterating readPoints, then the segment's own
     * extensions (name, style as JSON, overlays). Points whose time is 0 or less get no time
     * element. Per-point sensor extensions are written only when foundPrefEx is set and the point
     * is a ThresholdPoint with non-null thresholds.
     */
    public static void writeTrackSegment(TrackPath ts, String coordinateFormat, Writer bw, SimpleDateFormat timeFormatter, boolean foundPrefEx, boolean[] dPrefEx) throws IOException {
        bw.write("<trkseg>\n");
        try {
            for (TrackPoint2 p : ts.readPoints()) {
                bw.write("<trkpt lat=\"");
                bw.write(String.format(Locale.US, coordinateFormat, p.latitude));
                bw.write("\" lon=\"");
                bw.write(String.format(Locale.US, coordinateFormat, p.longitude));
                bw.write("\">\n");
                bw.write("<ele>");
                bw.write(String.format(Locale.US, "%.2f", p.altitude));
                bw.write("</ele>\n");
                if (p.time > 0) {
                    bw.write("<time>");
                    bw.write(timeFormatter.format(p.time));
                    bw.write("</time>\n");
                }
                if (foundPrefEx && p instanceof ThresholdPoint) {
                    ThresholdPoint.Threshold threshold = ((ThresholdPoint) p).getThresholds();
                    if (threshold != null) {
                        writeTrackPointExtensions(dPrefEx, bw, threshold);
                    }
                }
                bw.write("</trkpt>\n");
            }
        } finally {
            // Released in finally so the release happens even when a write throws; the extensions
            // written after it do not read the points.
            ts.releaseReadLock();
        }

        bw.write("<extensions>\n");
        bw.write("<om:oruxmapsextensions>\n");
        if (ts.getName() != null) {
            bw.write("<om:ext type=\"NAME\" subtype=\"0\"><![CDATA[");
            bw.write(ts.getName());
            bw.write("]]></om:ext>\n");
        }
        if (ts.style != null) {
            bw.write("<om:ext type=\"TRACKSEGSTATE\" subtype=\"0\"><![CDATA[");
            // style is serialized with a default Gson; if serialization throws, the CDATA section
            // is left empty.
            final Gson gson = new GsonBuilder().create();
            try {
                String jde = gson.toJson(ts.style);
                bw.write(jde);
            } catch (Exception ex) {
            }
            bw.write("]]></om:ext>\n");
        }
        if (!ts.getOverlays().isEmpty()) {
            writeExtensions(bw, ts.getOverlays());
        }
        bw.write("</om:oruxmapsextensions>\n");
        bw.write("</extensions>\n");
        bw.write("</trkseg>\n");
    }

    // Threshold indexes: 0 heart rate, 1 cadence, 2 temperature, 3 speed, 4 power, 5 network
    public static void writeTrackPointExtensions(boolean[] dPrefEx, Writer bw, ThresholdPoint.Threshold threshold) throws IOException {
        // Writes an extensions element holding a gpxtpx TrackPointExtension block for temperature,
        // heart rate, cadence and speed. The first value above its DEFAULT_THRESHOLDS entry opens
        // the block, and it is closed once if opened; network and power follow outside it. A value
        // equal to its default counts as absent. Heart rate and cadence are truncated to int, e.g.
        // 142.7 becomes 142, while the others keep two decimals. dPrefEx must be non-null with at
        // least six entries.
        float value;
        boolean somethingWritted = false;
        bw.write("<extensions>\n");
        if (dPrefEx[2]) {
            value = threshold.valueFor(2);
            if (value > ThresholdPoint.DEFAULT_THRESHOLDS[2]) {
                bw.write("<gpxtpx:TrackPointExtension>\n");
                somethingWritted = true;
                bw.write("<gpxtpx:atemp>");
                bw.write(String.format(Locale.US, "%.2f", value));
                bw.write("</gpxtpx:atemp>\n");
            }
        }
        if (dPrefEx[0]) {
            value = threshold.valueFor(0);
            if (value > ThresholdPoint.DEFAULT_THRESHOLDS[0]) {
                if (!somethingWritted) {
                    bw.write("<gpxtpx:TrackPointExtension>\n");
                    somethingWritted = true;
                }
                bw.write("<gpxtpx:hr>");
                bw.write(String.valueOf((int) value));
                bw.write("</gpxtpx:hr>\n");
            }
        }
        if (dPrefEx[1]) {
            value = threshold.valueFor(1);
            if (value > ThresholdPoint.DEFAULT_THRESHOLDS[1]) {
                if (!somethingWritted) {
                    bw.write("<gpxtpx:TrackPointExtension>\n");
                    somethingWritted = true;
                }
                bw.write("<gpxtpx:cad>");
                bw.write(String.valueOf((int) value));
                bw.write("</gpxtpx:cad>\n");
            }
        }
        if (dPrefEx[3]) {
            value = threshold.valueFor(3);
            if (value > ThresholdPoint.DEFAULT_THRESHOLDS[3]) {
                if (!somethingWritted) {
                    bw.write("<gpxtpx:TrackPointExtension>\n");
                    somethingWritted = true;
                }
                bw.write("<gpxtpx:speed>");
                bw.write(String.format(Locale.US, "%.2f", value));
                bw.write("</gpxtpx:speed>\n");
            }
        }
        // The block is closed only if one of the four values opened it.
        if (somethingWritted) {
            bw.write("</gpxtpx:TrackPointExtension>\n");
        }
        if (dPrefEx[5]) {
            value = threshold.valueFor(5);
            if (value > ThresholdPoint.DEFAULT_THRESHOLDS[5]) {
                bw.write("<netw>");
                bw.write(String.format(Locale.US, "%.2f", value));
                bw.write("</netw>\n");
            }
        }
        if (dPrefEx[4]) {
            value = threshold.valueFor(4);
            if (value > ThresholdPoint.DEFAULT_THRESHOLDS[4]) {
                bw.write("<power>");
                bw.write(String.format(Locale.US, "%.2f", value));
                bw.write("</power>\n");
            }
        }
        bw.write("</extensions>\n");
    }

    /**
     * Writes one wpt with its position, elevation, a time only when date is set, the name, a
     * description only if non-blank, a fixed Waypoint symbol and the type name. The waypoint's
     * numeric type goes into an ICON om:ext, followed by its overlays.
     */
    public static void writeWaypoint(final Waypoint wpt, Writer bw, String coordinateFormat, SimpleDateFormat timeFormatter) throws IOException {
        bw.write("<wpt lat=\"");
        bw.write(String.format(Locale.US, coordinateFormat, wpt.latitude));
        bw.write("\" lon=\"");
        bw.write(String.format(Locale.US, coordinateFormat, wpt.longitude));
        bw.write("\">\n");
        bw.write("<ele>");
        bw.write(String.format(Locale.US, "%.2f", wpt.altitude));
        bw.write("</ele>\n");
        if (wpt.date != null) {
            bw.write("<time>");
            bw.write(timeFormatter.format(wpt.date));
            bw.write("</time>\n");
        }
        bw.write("<name><![CDATA[");
        bw.write(wpt.getName());
        bw.write("]]></name>\n");
        if (!wpt.getDescription().trim().isEmpty()) {
            bw.write("<desc><![CDATA[");
            bw.write(wpt.getDescription());
            bw.write("]]></desc>\n");
        }
        bw.write("<sym>Waypoint</sym>\n");
        bw.write("<type>");
        bw.write(wpt.getTypeName());
        bw.write("</type>\n");
        bw.write("<extensions>\n");
        bw.write("<om:oruxmapsextensions>\n");
        bw.write("<om:ext type=\"ICON\" subtype=\"0\">");
        bw.write(String.valueOf(wpt.type));
        bw.write("</om:ext>\n");
        writeExtensions(bw, wpt.getOverlays());
        bw.write("</om:oruxmapsextensions>\n");
        bw.write("</extensions>\n");
        bw.write("</wpt>\n");
    }


}
