/*
 * Serialises a Track as TCX XML: one Activity, one Lap for each segment with points, and one
 * Trackpoint per point, carrying time, position and altitude. For ThresholdPoint instances it adds
 * heart rate, cadence, power and speed when they exceed the defaults. writeToFile streams the
 * result to a file named after the track and passes that file to the media scanner, and
 * toByteStream builds it in memory. All three methods catch exceptions, post an error message
 * through Aplicacion.instance, and return false or null instead of throwing.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TcxWriter {

    public static boolean writeToFile(String folder, Track track) {
        // This is plain concatenation, so folder must already end with a path separator.
        String fileName = folder + track.buildFileName(".tcx");

        boolean result = false;
        try {
            boolean written;
            // Try-with-resources closes the writer and flushes its buffer. A failure on close is
            // caught below and leaves result false.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(fileName), false), "UTF-8"))) {
                written = writeTcx(track, out, "UTF-8");
                track.setSourcePath(fileName);
                FileUtils.scanMedia(new File(fileName), Aplicacion.instance);
            }
            result = written;
        } catch (Exception ex) {
            // The literal "GPX" fills the message argument when the exception has no message of
            // its own.
            String er = ex.getMessage() != null ? ex.getMessage() : "GPX";
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, er), 0, 3);
        }
        return result;
    }

    /**
     * Returns null when writeTcx reports failure, which has already posted its own error. It also
     * returns null when the writer cannot be built or closed, for example for an unknown charset
     * name.
     */
    public static ByteArrayOutputStream toByteStream(Track track, String charSet) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, charSet))) {
            // Returning from inside the try still closes the writer before the method exits.
            if (!writeTcx(track, out, charSet))
                return null;
        } catch (Exception ex) {
            String er = ex.getMessage() != null ? ex.getMessage() : "GPX";
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, er), 0, 3);
            return null;
        }
        return os;
    }

    public static boolean writeTcx(Track t, Writer out, String charset) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // 'Z' is only a literal, so the UTC zone set below is what makes it correct.
        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf3.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Locale.US forces a dot as the decimal mark. For example, 40.4167754 formats as
        // 40.4167754 with seven places and as 40.416775400 with nine.
        String coordpat = Aplicacion.instance.settings.highPrecision ? "%.9f" : "%.7f";
        // The track date, in the same timestamp format, becomes the Activity Id.
        String fileName = sdf3.format(t.getDate());
        try {
            out.write("<?xml version=\"1.0\" encoding=\"");
            // The declared encoding must match the writer's charset, and both callers pass the
            // same name to each.
            out.write(charset);
            out.write("\" standalone=\"no\" ?>\n");
            out.write("<TrainingCenterDatabase\n  xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"\n  xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n  xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n  xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\">");
            // With no segments the output is just an empty root element.
            if (t.getSegments() != null) {
                out.write("<Activities>\n");
                out.write("<Activity Sport=\"Other\">\n");
                out.write("<Id>");
                out.write(fileName);
                out.write("</Id>\n");

                for (TrackPath s : t.getSegments()) {
                    // An empty segment is skipped before the try, so releaseReadLock runs only for
                    // segments on which readPoints was called.
                    if (s.size() == 0)
                        continue;
                    try {
                        List<TrackPoint2> list = s.readPoints();
                        // If readPoints returns nothing, no Lap is written even though size was
                        // nonzero.
                        if (!list.isEmpty()) {
                            out.write("<Lap StartTime=\"");
                            // The lap starts at the time of its first point.
                            out.write(sdf3.format(list.get(0).time));
                            out.write("\">\n");
                            out.write("<TotalTimeSeconds>");
                            // Integer division truncates, so 90500 gives 90.
                            out.write(String.valueOf(s.pausedTime / 1000L));
                            out.write("</TotalTimeSeconds>\n");
                            out.write("<DistanceMeters>");
                            out.write(String.valueOf(s.length));
                            out.write("</DistanceMeters>\n");
                            out.write("<Calories>");
                            // Calories, Intensity and TriggerMethod are the same fixed values for
                            // every lap.
                            out.write("0");
                            out.write("</Calories>\n");
                            out.write("<Intensity>");
                            out.write("Active");
                            out.write("</Intensity>\n");
                            out.write("<TriggerMethod>");
                            out.write("Location");
                            out.write("</TriggerMethod>\n");


                            out.write("<Track>\n");
                            for (TrackPoint2 point : list) {
                                out.write("<Trackpoint>\n");
                                out.write("<Time>");
                                out.write(sdf3.format(point.time));
                                out.write("</Time>\n");
                                out.write("<Position>\n");

                                out.write("<LatitudeDegrees>");
                                out.write(String.format(Locale.US, coordpat, point.latitude));
                                out.write("</LatitudeDegrees>\n");
                                out.write("<LongitudeDegrees>");
                                out.write(String.format(Locale.US, coordpat, point.longitude));
                                out.write("</LongitudeDegrees>\n");
                                out.write("</Position>\n");
                                out.write("<AltitudeMeters>");
                                out.write(String.format(Locale.US, "%.2f", point.altitude));
                                out.write("</AltitudeMeters>\n");
                                if (point instanceof ThresholdPoint) {
                                    final ThresholdPoint.Threshold th = ((ThresholdPoint) point).getThresholds();
                                    if (th != null) {
                                        // Indexes 0, 1, 3 and 4 feed HeartRateBpm, Cadence, Speed
                                        // and Watts in turn. Index 2 is not written.
                                        float HeartRate = th.valueFor(0);
                                        // A value is written only when it is strictly above its
                                        // default. The int cast truncates, so 142.8 becomes 142.
                                        if (HeartRate > ThresholdPoint.DEFAULT_THRESHOLDS[0]) {
                                            out.write("<HeartRateBpm><Value>");
                                            out.write(String.valueOf((int) HeartRate));
                                            out.write("</Value></HeartRateBpm>\n");
                                        }
                                        float cad = th.valueFor(1);
                                        if (cad > ThresholdPoint.DEFAULT_THRESHOLDS[1]) {
                                            out.write("<Cadence>");
                                            out.write(String.valueOf((int) cad));
                                            out.write("</Cadence>\n");
                                        }
                                        float speed = th.valueFor(3);
                                        float power = th.valueFor(4);
                                        // The Extensions block opens only if power or speed
                                        // qualifies, so no empty TPX element is written. Each
                                        // value is checked again inside.
                                        if (power > ThresholdPoint.DEFAULT_THRESHOLDS[4] || speed > ThresholdPoint.DEFAULT_THRESHOLDS[3]) {
                                            out.write("<Extensions><ns3:TPX>\n");
                                            if(power > ThresholdPoint.DEFAULT_THRESHOLDS[4]) {
                                                out.write("<ns3:Watts>");
                                                out.write(String.format(Locale.US, "%.2f", power));
                                                out.write("</ns3:Watts>\n");
                                            }
                                            if(speed > ThresholdPoint.DEFAULT_THRESHOLDS[3]) {
                                                out.write("<ns3:Speed>");
                                                out.write(String.format(Locale.US, "%.2f", speed));
                                                out.write("</ns3:Speed>\n");
                                            }
                                            out.write("</ns3:TPX></Extensions>\n");
                                        }
                                    }
                                }
                                out.write("</Trackpoint>\n");
                         }
                            out.write("</Track>\n");
                            out.write("</Lap>\n");

                        }
                    } finally {
                        // The finally block releases the segment even when a write fails part way,
                        // before the outer catch runs.
                        s.releaseReadLock();
                    }
                }
                out.write("</Activity>\n");
                out.write("</Activities>\n");
            }
            out.write("</TrainingCenterDatabase>\n");
            // Nothing is flushed here; the caller's close pushes buffered text out.
            return true;
        } catch (Exception ex) {
            String er = ex.getMessage() != null ? ex.getMessage() : "GPX";
            // Text already written to out stays there, and the caller only sees false.
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, er), 0, 3);
            return false;
        }

    }
}
