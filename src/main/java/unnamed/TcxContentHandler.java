/*
 * SAX events build the document in three steps: startElement clears the text buffer and opens a
 * lap, track point or course point; characters collects text; endElement stores the trimmed text
 * in whichever object is open, with an open course point taking precedence over an open track
 * point. Closing a Trackpoint or CoursePoint attaches that object to the current lap or to the
 * document. The in* flags track nesting and decide where ambiguous elements such as Name, Notes or
 * Value belong. Until the root element is seen, endElement stores nothing.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SAX handler that reads activities and courses of a TCX file into a {@link TcxDocument}:
 * laps (or course tracks) with their track points and heart rate, cadence, speed and power, and
 * course points as waypoints.
 */
public class TcxContentHandler extends DefaultHandler {
    public TcxDocument document;
    public TcxDocument.Lap lap;
    /**
     * The open track point; it is null between Trackpoint elements, so values outside a point are
     * not stored on a point.
     */
    public TcxDocument.Point point;
    public TcxDocument.CoursePoint coursePoint;
    /**
     * Holds only the text read since the last start or end tag, which for a leaf element is its
     * whole content.
     */
    public final StringBuilder text = new StringBuilder();
    public boolean inActivity;
    public boolean inCourse;
    public boolean inLap;
    public boolean inHeartRate;
    /**
     * Tried in order: fractional seconds with an offset, then whole seconds with an offset, then
     * no zone at all. XXX accepts Z as well as ±hh:mm.
     */
    public final SimpleDateFormat[] formats = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)};

    public TcxContentHandler() {
        // The zoneless format has no offset to read, so such times are taken as UTC and not as the
        // device's zone.
        formats[2].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Null until a TrainingCenterDatabase root element has been read.
     */
    public TcxDocument getDocument() {
        return document;
    }

    /**
     * Returns epoch milliseconds, or 0 when no format matches, including for an empty string.
     * parse(String) ignores trailing text, so a zoneless time with a fraction matches only the
     * third format, and the fraction is dropped.
     */
    public long parseTime(String s) {
        for (SimpleDateFormat f : formats) {
            try {
                Date d = f.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Any failure, including null or empty input, gives def. Callers pass NaN for coordinates, 0
     * for altitude and distance, and -1 for sensors, matching the defaults of the point classes.
     */
    public static double parseDouble(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return def;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Without namespace support only qName is set, and the prefix is cut off. If there is no
        // colon, indexOf gives -1, so the whole name is kept.
        String name = localName != null && !localName.isEmpty() ? localName : qName.substring(qName.indexOf(':') + 1);
        text.setLength(0);
        switch (name) {
            case "TrainingCenterDatabase":
                document = new TcxDocument();
                break;
            case "Activity":
                inActivity = true;
                if (document != null) document.sport = attributes.getValue("Sport");
                break;
            case "Course":
                inCourse = true;
                break;
            case "Lap":
                inLap = true;
                lap = new TcxDocument.Lap();
                // A missing StartTime is parsed as an empty string and so becomes 0. Before the
                // root element the lap is still created but is not added to any list.
                lap.startTime = parseTime(attributes.getValue("StartTime") == null ? "" : attributes.getValue("StartTime"));
                if (document != null) document.laps.add(lap);
                break;
            case "Track":
                // A course has its points in Track elements outside of laps: each one is a lap.
                // A course Lap read just before, still without points, holds the totals of this track.
                if (!inLap && document != null && (!inCourse || lap == null || !lap.points.isEmpty())) {
                    // For example, in a course whose Lap is followed by two Tracks, the first
                    // Track fills that Lap, and the second gets a new lap because the first
                    // already has points. In an activity, Track sits inside Lap, so no lap is
                    // added here.
                    lap = new TcxDocument.Lap();
                    document.laps.add(lap);
                }
                break;
            case "Trackpoint":
                point = new TcxDocument.Point();
                break;
            case "CoursePoint":
                coursePoint = new TcxDocument.CoursePoint();
                break;
            case "HeartRateBpm":
                // Value is read as heart rate only between HeartRateBpm tags.
                inHeartRate = true;
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may split one text node across several calls, so the pieces are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName != null && !localName.isEmpty() ? localName : qName.substring(qName.indexOf(':') + 1);
        String value = text.toString().trim();
        text.setLength(0);
        if (document == null) return;
        // Captured before the switch; closing Trackpoint then sets point to null for the elements
        // that follow.
        TcxDocument.Point target = point;
        switch (name) {
            case "Activity":
                inActivity = false;
                break;
            case "Course":
                inCourse = false;
                break;
            case "Lap":
                inLap = false;
                break;
            case "HeartRateBpm":
                inHeartRate = false;
                break;
            case "Id":
                // Only the first Id inside an activity names the document.
                if (inActivity && document.name == null) document.name = value;
                break;
            case "Name":
                if (coursePoint != null) coursePoint.name = value;
                else if (inCourse) document.name = value;
                break;
            case "Notes":
                if (coursePoint != null) coursePoint.notes = value;
                else document.notes = value;
                break;
            case "PointType":
                if (coursePoint != null) coursePoint.type = value;
                break;
            case "Time":
                if (coursePoint != null) coursePoint.time = parseTime(value);
                else if (target != null) target.time = parseTime(value);
                break;
            case "LatitudeDegrees":
                if (coursePoint != null) coursePoint.lat = parseDouble(value, Double.NaN);
                else if (target != null) target.lat = parseDouble(value, Double.NaN);
                break;
            case "LongitudeDegrees":
                if (coursePoint != null) coursePoint.lon = parseDouble(value, Double.NaN);
                else if (target != null) target.lon = parseDouble(value, Double.NaN);
                break;
            case "AltitudeMeters":
                if (coursePoint != null) coursePoint.alt = parseDouble(value, 0);
                else if (target != null) target.alt = parseDouble(value, 0);
                break;
            case "Value":
                // An unreadable value gives -1, the same as having none; toTrack only counts heart
                // rate above 0.
                if (inHeartRate && target != null) target.heartRate = (float) parseDouble(value, -1);
                break;
            case "Cadence":
                if (target != null) target.cadence = (float) parseDouble(value, -1);
                break;
            case "Speed":
                if (target != null) target.speed = (float) parseDouble(value, -1);
                break;
            case "Watts":
                if (target != null) target.power = (float) parseDouble(value, -1);
                break;
            case "DistanceMeters":
                // Only a lap's own total counts; a DistanceMeters inside a Trackpoint is ignored
                // because a point is open then.
                if (target == null && lap != null && inLap) lap.distance = parseDouble(value, 0);
                break;
            case "TotalTimeSeconds":
                // Seconds become milliseconds, e.g. 12.5 becomes 12500.
                if (lap != null && inLap) lap.totalTime = (long) (parseDouble(value, 0) * 1000);
                break;
            case "Trackpoint":
                // A Trackpoint read before any lap exists is dropped.
                if (point != null && lap != null) lap.points.add(point);
                point = null;
                break;
            case "CoursePoint":
                if (coursePoint != null) document.coursePoints.add(coursePoint);
                coursePoint = null;
                break;
        }
    }
}
