/*
 * Reads GPX XML into a list of Track objects, plus waypoints that are attached to those tracks.
 * parseGpx runs a namespace-aware SAX reader over the anonymous DefaultHandler. The handler's
 * startElement and endElement dispatch by local name to handle* methods. Each of these methods
 * sets an in* flag, starts a fresh shared text buffer on start, and on end writes the collected
 * text into the open track, segment, point or waypoint held in this class's current* fields. If
 * the first pass throws and a path was given, the file is read again with the encoding named in
 * its XML declaration. The results are then post-processed: a track is made to hold lone
 * waypoints, waypoints are attached, and names, dates and sensor zones are filled in.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GpxParser {

    /**
     * Read from the profile preference "named_tp". When true, a name, desc, cmt or sym inside a
     * trkpt creates a waypoint at that track point's position.
     */
    public final boolean namedTrackPoints;

    /**
     * The negation of the profile preference "rtp_as_trp", which defaults to true, so this is
     * false unless that preference is switched off. When true, each rtept also produces a
     * waypoint.
     */
    public final boolean routePointsAsWaypoints;
    /**
     * Waypoints from wpt or rtept elements found outside any trk or rte. parseGpx attaches them to
     * every resulting track.
     */
    public final ArrayList waypoints;

    /**
     * Set once any point gets a sensor value and reset only when a failed parse is read again.
     */
    public boolean hasSensorData;

    /**
     * Line color for new segments. It is reset to the settings default at each trk or rte start,
     * then overwritten by DisplayColor or a COLOR extension.
     */
    public int color;

    /**
     * Segment that receives parsed points. It is always replaced together with points, which holds
     * this segment's point list.
     */
    public TrackPath currentSegment;

    public Track currentTrack;

    /**
     * Point open between the start and end of a trkpt, rtept or rpt. A sensor value can replace it
     * with a ThresholdPoint, so code must read the field rather than keep an earlier reference.
     */
    public TrackPoint2 currentPoint;

    /**
     * Waypoint open for the current wpt, rtept, or named trkpt. Every point or waypoint end
     * handler clears it.
     */
    public Waypoint currentWaypoint;

    /**
     * Overlay built from a cmt or extension element. It is attached to its owner and then cleared.
     */
    public MediaOpener currentExtension;

    public List points;

    /**
     * Slope segments decoded from a BUNDLE extension. They are handed to the track when its trk or
     * rte element ends.
     */
    public List pendingSegments;

    /**
     * The type and subtype attributes of the open extension element. Both are reset when that
     * element ends.
     */
    public String extensionType;

    public int extensionSubtype;

    /**
     * Name, description and date read from metadata. They are copied into each track when its trk
     * or rte element starts, so they only reach tracks that follow the metadata in the document.
     */
    public String trackName;

    public String trackDescription;

    public Date trackDate;

    /**
     * The result list. parseGpx returns this same instance on success and on failure.
     */
    public final ArrayList tracks;

    /**
     * The Z pattern letter parses a numeric offset written in the text.
     */
    public final SimpleDateFormat dateFormatZ;

    public final SimpleDateFormat dateFormatMillisZ;

    /**
     * The two patterns with a quoted Z treat Z as a literal character. The constructor sets them
     * to UTC so such values are read as UTC.
     */
    public final SimpleDateFormat dateFormatUtcQuoted;

    public final SimpleDateFormat dateFormatUtcMillis;

    /**
     * Has no zone, so parsed values are read in the device's default time zone.
     */
    public final SimpleDateFormat dateFormatNoZone;

    public final DefaultHandler handler;

    /**
     * Builds the parser state and the SAX handler, then reads the date-format zones and the two
     * point preferences.
     */
    public GpxParser() {
        ArrayList arrayList = new ArrayList();
        this.waypoints = arrayList;
        this.hasSensorData = false;
        this.color = Aplicacion.instance.settings.defaultTrackColor;
        this.trackName = "";
        this.trackDescription = "";
        this.trackDate = null;
        this.tracks = new ArrayList();
        // Locale.US keeps digit parsing independent of the device locale.
        Locale locale = Locale.US;
        this.dateFormatZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
        this.dateFormatMillisZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", locale);
        this.dateFormatUtcQuoted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
        this.dateFormatUtcMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale);
        this.dateFormatNoZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        this.handler = new DefaultHandler() {

            // Shared buffer for the text of the element being read. Each handler's start replaces
            // it, so an element nested inside another restarts the buffer.
            public StringBuilder text;
            // When non-null, parseTime tries this format before the built-in patterns.
            public SimpleDateFormat fallbackFormat;
            // Each in* flag is true only between the start and end of the element it names. The
            // content handlers check these flags to decide where a value belongs.
            public boolean inWpt = false;
            public boolean inTrk = false;
            public boolean inRte = false;
            public boolean inName = false;
            public boolean inDesc = false;
            public boolean inRtept = false;

            public boolean inTrkpt = false;
            public boolean inEle = false;

            public boolean inType = false;

            public boolean inTime = false;

            public boolean inExt = false;

            public boolean inAuthor = false;

            public boolean inCmt = false;

            public boolean inHr = false;

            public boolean inAtemp = false;

            public boolean inSym = false;

            public boolean inPower = false;

            public boolean inCad = false;

            public boolean inNetw = false;

            public boolean inSpeed = false;

            public boolean inTrackExtension = false;

            // rpt elements are read only while this flag is set.
            public boolean inRoutePointExtension;

            // Used to look up an altitude when a point or waypoint ends with altitude still
            // exactly 0.0.
            public final CompositeElevationProvider elevationProvider = CompositeElevationProvider.getDefault();

            public boolean inTrkseg;
            public boolean inMetadata = false;

            @Override
            public void startDocument() {
                // Each parse starts with no element open.
                inWpt = inTrk = inRte = inName = inDesc = inRtept = inTrkpt = inEle = inType = inTime = false;
                inExt = inAuthor = inCmt = inHr = inAtemp = inSym = inPower = inCad = inNetw = inSpeed = false;
                inTrackExtension = inRoutePointExtension = inTrkseg = inMetadata = false;
            }

            // Chooses the pattern family by the last character. Text ending in Z tries the UTC
            // patterns, first without and then with milliseconds. Other text tries the
            // numeric-offset patterns in the same order. The no-zone pattern is the last resort in
            // both branches, and its ParseException reaches the caller.
            public final Date parseDate(String dateStr) throws ParseException {
                if (dateStr.endsWith("Z")) {
                    try {
                        return dateFormatUtcQuoted.parse(dateStr);
                    } catch (Exception ignored) {
                        try {
                            return dateFormatUtcMillis.parse(dateStr);
                        } catch (Exception e) {
                            // DateFormat.parse(String) may stop before the end of the text, so
                            // this pattern reads the leading date and time, ignores the trailing Z
                            // or offset, and applies the device zone.
                            return dateFormatNoZone.parse(dateStr);
                        }
                    }
                } else {
                    try {
                        return dateFormatZ.parse(dateStr);
                    } catch (Exception ignored) {
                        try {
                            return dateFormatMillisZ.parse(dateStr);
                        } catch (Exception e) {
                            return dateFormatNoZone.parse(dateStr);
                        }
                    }
                }
            }

            // Turns the open track point into a waypoint of the current track with the same
            // coordinates. It does nothing when no point is open.
            public final void addWaypoint() {
                if (currentPoint != null) {
                    currentWaypoint = new GeoPhoto(currentTrack, 0, 0, currentPoint.longitude, currentPoint.latitude, 0.0f, null, 1, null, null);
                    currentTrack.getWaypoints().add(currentWaypoint);
                }
            }

            // Looks the symbol text up with findType, then copies the matching icon index and
            // label onto the open waypoint.
            public final void applySymbol(String symbolName) {
                WaypointIcon wphic = Waypoint.getTypeRegistry().findType(symbolName);
                currentWaypoint.type = wphic.iconIndex;
                currentWaypoint.typeLabel = wphic.label;
            }

            // Appends the point to the current segment's list, then sets the previous point's
            // distance to its great-circle distance to the new point. So each point stores the
            // distance to the point after it. For points A, B and C: adding B sets A.distance,
            // adding C sets B.distance, and C keeps its default until another point follows.
            public final void addPoint(TrackPoint2 point) {
                points.add(point);
                int size = points.size();
                if (size > 1) {
                    TrackPoint2 previous = (TrackPoint2) points.get(size - 2);
                    previous.distance = GeoMath.haversineDistance(previous.latitude, previous.longitude, point.latitude, point.longitude);
                }
            }

            // Matches the name case-sensitively against a fixed set of color names and returns a
            // packed color int. Null and unlisted names both return 0.
            public final int colorFromName(String colorName) {
                if (colorName == null) {
                    return 0;
                }
                switch (colorName) {
                    case "Green":
                        return -16711936;
                    case "Yellow":
                        return -256;
                    case "Red":
                        return -65536;
                    case "Blue":
                        return -16776961;
                    case "Black":
                        return -16777216;
                    case "Cyan":
                        return -16711681;
                    case "Magenta":
                        return -65281;
                    case "White":
                        return -1;
                    case "DarkYellow":
                        return -7632128;
                    case "DarkRed":
                        return -7667712;
                    case "DarkGreen":
                        return -16741632;
                    case "DarkCyan":
                        return -16741493;
                    case "DarkBlue":
                        return -16777077;
                    case "DarkMagenta":
                        return -7667573;
                    case "LightGray":
                        return -2894893;
                    case "DarkGray":
                        return -5658199;
                    case "Transparent":
                        return 0xFFFFFF;
                    default:
                        return 0;
                }
            }

            // On end, stores the value in threshold slot 2 of the open trkpt. This happens only
            // when the point already has a time above 0, so a time element must close before this
            // one. Text that is not a number is ignored.
            public final void handleAtemp(boolean start) {
                inAtemp = start;
                if (start) {
                    text = new StringBuilder();
                } else {
                    try {
                        if (inTrkpt && currentPoint != null && currentPoint.time > 0) {
                            // The value is truncated to a whole number before storing, so "21.7"
                            // is stored as 21.0.
                            float f = (int) Float.parseFloat(text.toString());
                            // The first sensor value upgrades the plain point to a ThresholdPoint,
                            // copying coordinates, altitude, time and distance. This is possible
                            // because the point is not added to the segment until its trkpt ends.
                            if (!(currentPoint instanceof ThresholdPoint)) {
                                double dist = currentPoint.distance;
                                currentPoint = new ThresholdPoint(currentPoint.longitude, currentPoint.latitude, currentPoint.altitude, currentPoint.time);
                                currentPoint.distance = dist;
                            }
                            ((ThresholdPoint) currentPoint).addThreshold(2, f);
                            hasSensorData = true;
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
            }

            @Override
            public void characters(char[] buffer, int start, int length) {
                // SAX may deliver one element's text in several chunks, so the chunks are appended
                // rather than assigned.
                String value = new String(buffer, start, length);
                // only collect text for elements whose content is used
                if (!inName && !inDesc && !inCmt && !inSym) {
                    // Time text is kept only inside wpt, trkpt or metadata.
                    if (inTime) {
                        if (inWpt || inTrkpt || inMetadata) {
                            text.append(value);
                        }
                    } else if (inExt || inTrackExtension || inType || inEle || inHr || inCad || inAtemp || inSpeed || inPower || inNetw) {
                        text.append(value);
                    }
                } else if (inWpt || inMetadata || inTrk || inRte) {
                    text.append(value);
                }
            }

            // Like handleAtemp, but stores the value without truncation in threshold slot 1.
            public final void handleCad(boolean start) {
                inCad = start;
                if (start) {
                    text = new StringBuilder();
                } else {
                    try {
                        if (inTrkpt && currentPoint != null && currentPoint.time > 0) {
                            float f = Float.parseFloat(text.toString());
                            if (!(currentPoint instanceof ThresholdPoint)) {
                                double dist = currentPoint.distance;
                                currentPoint = new ThresholdPoint(currentPoint.longitude, currentPoint.latitude, currentPoint.altitude, currentPoint.time);
                                currentPoint.distance = dist;
                            }
                            ((ThresholdPoint) currentPoint).addThreshold(1, f);
                            hasSensorData = true;
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
            }

            // On start, creates a text overlay inside a wpt or rtept, or inside a trkpt when
            // namedTrackPoints is set, adding a waypoint there if needed. On end, the comment text
            // becomes the overlay's path and the overlay is attached to the waypoint. When no
            // overlay was started, the end does nothing.
            public final void handleCmt(boolean start) {
                inCmt = start;
                if (start) {
                    if (inWpt || inRtept) {
                        text = new StringBuilder();
                        currentExtension = new MediaOpener(MediaOpener.MediaType.TEXTO, "", 0);
                    } else if (inTrkpt && namedTrackPoints) {
                        if (currentWaypoint == null) {
                            addWaypoint();
                        }
                        text = new StringBuilder();
                        currentExtension = new MediaOpener(MediaOpener.MediaType.TEXTO, "", 0);
                    }
                } else if (currentExtension != null && currentWaypoint != null) {
                    currentExtension.setPath(text.toString());
                    currentWaypoint.addOverlay(currentExtension);
                    currentExtension = null;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // Matches on the local name and ignores qName, so prefixed element names still
                // match. Elements not listed fall to the default and are ignored.
                switch (localName) {
                    case "TrackExtension":
                        handleTrackExtension(false);
                        break;
                    case "RoutePointExtension":
                        inRoutePointExtension = false;
                        break;
                    case "wpt":
                        handleWpt(false, null);
                        break;
                    case "trkpt":
                        handleTrkpt(false, null);
                        break;
                    case "rtept":
                        handleRtept(false, null);
                        break;
                    case "rpt":
                        handleRpt(null, false);
                        break;
                    case "desc":
                        handleDesc(false);
                        break;
                    case "name":
                        handleName(false);
                        break;
                    case "sym":
                        handleSym(false);
                        break;
                    case "type":
                        handleType(false);
                        break;
                    case "time":
                        handleTime(false);
                        break;
                    case "ele":
                        handleEle(false);
                        break;
                    case "hr":
                        handleHr(false);
                        break;
                    case "cmt":
                        handleCmt(false);
                        break;
                    case "atemp":
                        handleAtemp(false);
                        break;
                    case "power":
                        handlePower(false);
                        break;
                    case "cad":
                        handleCad(false);
                        break;
                    case "netw":
                        handleNetw(false);
                        break;
                    case "DisplayColor":
                        handleDisplayColor(false);
                        break;
                    case "author":
                        inAuthor = false;
                        break;
                    case "speed":
                        handleSpeed(false);
                        break;
                    case "trkseg":
                        handleTrkseg(false);
                        break;
                    case "rte":
                        handleRte(false);
                        break;
                    case "trk":
                        handleTrk(false);
                        break;
                    case "metadata":
                        inMetadata = false;
                        break;
                    case "ext":
                        handleExt(false, uri, null);
                        break;
                    default:
                        break;
                }
            }

            // On end, routes the text by context, checking in this order: a wpt or rtept waypoint,
            // metadata, a named track point, then the track itself. For a waypoint, repeated
            // descriptions are joined with a newline, so "a" then "b" gives "a\nb". For a track, a
            // later description replaces the earlier one.
            public final void handleDesc(boolean start) {
                inDesc = start;
                if (start) {
                    text = new StringBuilder();
                } else if (inWpt || inRtept) {
                    if (currentWaypoint != null) {
                        if (currentWaypoint.getDescription().isEmpty()) {
                            currentWaypoint.setDescription(text.toString());
                        } else {
                            currentWaypoint.setDescription(currentWaypoint.getDescription() + "\n" + text.toString());
                        }
                    }
                } else if (inMetadata) {
                    trackDescription = text.toString();
                } else if (inTrkpt) {
                    if (namedTrackPoints) {
                        if (currentWaypoint == null) {
                            addWaypoint();
                        }
                        if (currentWaypoint.getDescription().isEmpty()) {
                            currentWaypoint.setDescription(text.toString());
                        } else {
                            currentWaypoint.setDescription(currentWaypoint.getDescription() + "\n" + text.toString());
                        }
                    }
                } else if (inTrk || inRte) {
                    currentTrack.setDescription(text.toString());
                }
            }

            // Parses the altitude as a double and narrows it to float. Inside a trkpt or rtept, it
            // goes to both the point and any waypoint made from it. If parsing fails, the altitude
            // stays 0.0, so the point's end handler asks the elevation provider instead.
            public final void handleEle(boolean start) {
                inEle = start;
                if (start) {
                    text = new StringBuilder();
                } else {
                    try {
                        float f = (float) Double.parseDouble(text.toString());
                        if (inWpt) {
                            if (currentWaypoint != null) {
                                currentWaypoint.altitude = f;
                            }
                        } else if (inTrkpt) {
                            if (currentPoint != null) {
                                currentPoint.altitude = f;
                            }
                            if (currentWaypoint != null) {
                                currentWaypoint.altitude = f;
                            }
                        } else if (inRtept) {
                            if (currentPoint != null) {
                                currentPoint.altitude = f;
                            }
                            if (currentWaypoint != null) {
                                currentWaypoint.altitude = f;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // Handles only ext elements in the one namespace uri checked below. Others return at
            // once without touching inExt or the buffer. On start, records the type and the
            // numeric subtype, using 0 when the subtype is missing or not an integer. On end,
            // applies the text according to the type.
            public final void handleExt(boolean start, String uri, Attributes attributes) {
                if (!uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
                    return;
                }
                inExt = start;
                if (start) {
                    text = new StringBuilder();
                    extensionType = attributes.getValue("type");
                    String subtypeRaw = attributes.getValue("subtype");
                    if (subtypeRaw != null) {
                        try {
                            extensionSubtype = Integer.parseInt(subtypeRaw);
                            return;
                        } catch (Exception ex) {
                            extensionSubtype = 0;
                            return;
                        }
                    }
                    extensionSubtype = 0;
                    return;
                }
                // An ext element with no type attribute applies nothing; the end only clears the
                // stored type and subtype.
                if (extensionType != null) {
                    String str = extensionType;
                    switch (str) {
                        // An integer difficulty for the track. Other text is ignored.
                        case "DIFFICULTY":
                            if (inTrk) {
                                try {
                                    currentTrack.difficulty = Integer.parseInt(text.toString());
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // A numeric icon id. Its label comes from the type registry.
                        case "ICON":
                            if ((inWpt || inRtept) && currentWaypoint != null) {
                                try {
                                    currentWaypoint.type = Integer.parseInt(text.toString());
                                    WaypointIcon wphic = Waypoint.getTypeRegistry().getTypeById(currentWaypoint.type);
                                    currentWaypoint.typeLabel = wphic.label;
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // Stored as the waypoint's proximity distance.
                        case "DISTANCE":
                            if ((inWpt || inRtept) && currentWaypoint != null) {
                                try {
                                    currentWaypoint.proximityDistance = Double.parseDouble(text.toString());
                                } catch (Exception e) {
                                }
                            }
                            break;
                        // JSON decoded by Gson into a RoadStyle for the current segment. Malformed
                        // JSON leaves the existing style.
                        case "TRACKSEGSTATE":
                            if (inTrkseg && currentSegment != null) {
                                Gson gson = new GsonBuilder().create();
                                try {
                                    RoadStyle roadStyle = gson.fromJson(text.toString(), RoadStyle.class);
                                    currentSegment.style = roadStyle;
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case "NAME":
                            if (inTrkseg && currentSegment != null) {
                                currentSegment.setName(text.toString());
                            }
                            break;
                        case "TYPE":
                            if (inTrk) {
                                try {
                                    currentTrack.typeId = Integer.parseInt(text.toString());
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // Color.parseColor accepts hex forms such as "#RRGGBB". The parsed color
                        // is applied to every segment the track already has, and through the color
                        // field to segments created later.
                        case "COLOR":
                            if (inTrk) {
                                try {
                                    color = Color.parseColor(text.toString());
                                    Iterator it = currentTrack.getSegments().iterator();
                                    while (it.hasNext()) {
                                        ((TrackPath) it.next()).lineColor = color;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // A Bundle serialized as JSON through BundleTypeAdapterFactory. The
                        // "slp_sgmts" entry is taken out before the rest is merged into the track
                        // extras, then decoded into a list of slope segments.
                        case "BUNDLE":
                            if (inTrk) {
                                Gson gson = new GsonBuilder().registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create();
                                try {
                                    Bundle bundle = gson.fromJson(text.toString(), Bundle.class);
                                    String slpSegmentsJson = bundle.getString("slp_sgmts");
                                    if (slpSegmentsJson != null) {
                                        bundle.remove("slp_sgmts");
                                    }
                                    currentTrack.getExtras().putAll(bundle);
                                    if (slpSegmentsJson != null) {
                                        pendingSegments = gson.fromJson(slpSegmentsJson, new TypeToken<List<com.obdera.oruxmaps.modelo.utils.SlopeSegment>>() {
                                        }.getType());
                                        // The list is also kept in pendingSegments, so handleTrk
                                        // sets the same list again when the track ends.
                                        currentTrack.setSlopeSegments(pendingSegments);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // Any other type names a media type. If it is not an enum constant, the
                        // overlay falls back to plain text. The overlay goes to the open waypoint
                        // if there is one, otherwise to the segment inside a trkseg, otherwise to
                        // the track.
                        default:
                            try {
                                currentExtension = new MediaOpener(MediaOpener.MediaType.valueOf(str), text.toString(), extensionSubtype);
                            } catch (Exception ignored) {
                                currentExtension = new MediaOpener(MediaOpener.MediaType.TEXTO, text.toString(), extensionSubtype);
                            }
                            if ((inWpt || inRtept) && currentWaypoint != null) {
                                currentWaypoint.addOverlay(currentExtension);
                            } else if (inTrkseg) {
                                currentSegment.addOverlay(currentExtension);
                            } else if (inTrk) {
                                currentTrack.addOverlay(currentExtension);
                            }
                            currentExtension = null;
                            break;
                    }
                }
                extensionType = null;
                extensionSubtype = 0;
            }

            // Like handleCad, but stores the value in threshold slot 0.
            public final void handleHr(boolean start) {
                inHr = start;
                if (start) {
                    text = new StringBuilder();
                } else {
                    try {
                        if (inTrkpt && currentPoint != null && currentPoint.time > 0) {
                            float val = Float.parseFloat(text.toString());
                            if (!(currentPoint instanceof ThresholdPoint)) {
                                double dist = currentPoint.distance;
                                currentPoint = new ThresholdPoint(currentPoint.longitude, currentPoint.latitude, currentPoint.altitude, currentPoint.time);
                                currentPoint.distance = dist;
                            }
                            ((ThresholdPoint) currentPoint).addThreshold(0, val);
                            hasSensorData = true;
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
            }

            // On end, sets the name of the open waypoint, the metadata, a named track point, or
            // the track. Names inside author are skipped, so an author's name does not become the
            // track name. A trk or rte name replaces the metadata name copied in at start.
            public final void handleName(boolean start) {
                inName = start;
                if (start) {
                    text = new StringBuilder();
                } else if (inWpt || inRtept) {
                    if (currentWaypoint != null) {
                        currentWaypoint.setName(text.toString());
                    }
                } else if (inMetadata) {
                    if (!inAuthor) {
                        trackName = text.toString();
                    }
                } else if (inTrkpt) {
                    if (namedTrackPoints) {
                        if (currentWaypoint == null) {
                            addWaypoint();
                        }
                        currentWaypoint.setName(text.toString());
                    }
                } else if (inTrk || inRte) {
                    currentTrack.setName(text.toString());
                }
            }

            // Like handleCad, but stores the value in threshold slot 5.
            public final void handleNetw(boolean start) {
                inNetw = start;
                if (start) {
                    text = new StringBuilder();
                } else {
                    try {
                        if (inTrkpt && currentPoint != null && currentPoint.time > 0) {
                            float f = Float.parseFloat(text.toString());
                            if (!(currentPoint instanceof ThresholdPoint)) {
                                double dist = currentPoint.distance;
                                currentPoint = new ThresholdPoint(currentPoint.longitude, currentPoint.latitude, currentPoint.altitude, currentPoint.time);
                                currentPoint.distance = dist;
                            }
                            ((ThresholdPoint) currentPoint).addThreshold(5, f);
                            hasSensorData = true;
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
            }

            // Like handleAtemp, but truncates the value to an int and stores it in threshold slot
            // 4.
            public final void handlePower(boolean start) {
                inPower = start;
                if (start) {
                    text = new StringBuilder();
                    return;
                }
                try {
                    if (inTrkpt && currentPoint != null && currentPoint.time > 0) {
                        int power = (int) Float.parseFloat(text.toString());
                        if (!(currentPoint instanceof ThresholdPoint)) {
                            double dist = currentPoint.distance;
                            currentPoint = new ThresholdPoint(currentPoint.longitude, currentPoint.latitude, currentPoint.altitude, currentPoint.time);
                            currentPoint.distance = dist;
                        }
                        ((ThresholdPoint) currentPoint).addThreshold(4, power);
                        hasSensorData = true;
                    }
                } catch (NumberFormatException e) {
                }
            }

            // Starts a track exactly as handleTrk does, with metadata values, the default color
            // and one empty segment. On end, the track is kept only if it has a point.
            public final void handleRte(boolean start) {
                inRte = start;
                if (start) {
                    currentTrack = new Track();
                    currentTrack.setName(trackName);
                    currentTrack.setDescription(trackDescription);
                    if (trackDate != null) {
                        currentTrack.setDate(trackDate);
                    }
                    color = Aplicacion.instance.settings.defaultTrackColor;
                    currentSegment = currentTrack.startNewSegment();
                    points = currentSegment.getPoints();
                    currentSegment.lineColor = color;
                    return;
                }
                if (currentTrack.hasAnyPoint()) {
                    currentTrack.setSlopeSegments(pendingSegments);
                    pendingSegments = null;
                    tracks.add(currentTrack);
                }
            }

            // On start, clamps the latitude and normalizes the longitude, then builds the point.
            // When routePointsAsWaypoints is set, it also builds a waypoint, placed in the track
            // inside rte or trk and in the global list elsewhere. If lat or lon is missing or not
            // numeric, nothing is created and the flag is cleared.
            public final void handleRtept(boolean start, Attributes attributes) {
                inRtept = start;
                if (start) {
                    String latStr = attributes.getValue("lat");
                    String lonStr = attributes.getValue("lon");
                    try {
                        double lat = MapProjection.clampLatitude(Double.parseDouble(latStr));
                        double lon = MapProjection.normalizeLongitude(Double.parseDouble(lonStr));
                        currentPoint = new TrackPoint2(lon, lat, 0.0f, 0);
                        if (routePointsAsWaypoints) {
                            currentWaypoint = new GeoPhoto(currentTrack, 0, 0, lon, lat, 0.0f, null, 1, null, null);
                            if (inRte || inTrk) {
                                currentTrack.getWaypoints().add(currentWaypoint);
                            } else {
                                waypoints.add(currentWaypoint);
                            }
                        }
                    } catch (Exception ex) {
                        currentWaypoint = null;
                        currentPoint = null;
                        inRtept = false;
                    }
                } else {
                    // On end, the point joins the current segment. Any altitude still at 0.0 is
                    // then looked up.
                    if (currentPoint != null) {
                        addPoint(currentPoint);
                    }
                    // The looked-up elevation is reused for the waypoint, which shares the point's
                    // position. The waypoint does its own lookup only when the point's lookup was
                    // skipped or returned 0.0. For example, a point with ele 120 skips the lookup,
                    // so a waypoint still at 0.0 looks up its own elevation.
                    float ele = 0.0f;
                    if (currentPoint != null && currentPoint.altitude == 0.0f) {
                        ele = elevationProvider.getElevation(currentPoint.latitude, currentPoint.longitude);
                        // Results at or below -9999 are not applied, so the altitude stays 0.0.
                        if (ele > -9999.0f) {
                            currentPoint.altitude = ele;
                        }
                    }
                    if (currentWaypoint != null && currentWaypoint.altitude == 0.0f) {
                        if (ele == 0.0f) {
                            ele = elevationProvider.getElevation(currentWaypoint.latitude, currentWaypoint.longitude);
                        }
                        if (ele > -9999.0f) {
                            currentWaypoint.altitude = ele;
                        }
                    }
                    currentWaypoint = null;
                    currentPoint = null;
                }
            }

            // Reads rpt points only inside RoutePointExtension. Each one becomes an extra point of
            // the current segment with the same elevation fill as a trkpt. A failed coordinate
            // parse creates no point.
            public final void handleRpt(Attributes attributes, boolean start) {
                if (inRoutePointExtension) {
                    if (start) {
                        String latStr = attributes.getValue("lat");
                        String lonStr = attributes.getValue("lon");
                        try {
                            currentPoint = new TrackPoint2(MapProjection.normalizeLongitude(Double.parseDouble(lonStr)), MapProjection.clampLatitude(Double.parseDouble(latStr)), 0.0f, 0);
                        } catch (Exception ex) {
                        }
                    } else {
                        if (currentPoint != null) {
                            addPoint(currentPoint);
                        }
                        float ele = 0.0f;
                        if (currentPoint != null && currentPoint.altitude == 0.0f) {
                            ele = elevationProvider.getElevation(currentPoint.latitude, currentPoint.longitude);
                            if (ele > -9999.0f) {
                                currentPoint.altitude = ele;
                            }
                        }
                        if (currentWaypoint != null && currentWaypoint.altitude == 0.0f) {
                            if (ele == 0.0f) {
                                ele = elevationProvider.getElevation(currentWaypoint.latitude, currentWaypoint.longitude);
                            }
                            if (ele > -9999.0f) {
                                currentWaypoint.altitude = ele;
                            }
                        }
                        currentWaypoint = null;
                        currentPoint = null;
                    }
                }
            }

            // Like handleCad, but stores the value in threshold slot 3.
            public final void handleSpeed(boolean start) {
                inSpeed = start;
                if (start) {
                    text = new StringBuilder();
                } else {
                    try {
                        if (inTrkpt && currentPoint != null && currentPoint.time > 0) {
                            float val = Float.parseFloat(text.toString());
                            if (!(currentPoint instanceof ThresholdPoint)) {
                                double dist = currentPoint.distance;
                                currentPoint = new ThresholdPoint(currentPoint.longitude, currentPoint.latitude, currentPoint.altitude, currentPoint.time);
                                currentPoint.distance = dist;
                            }
                            ((ThresholdPoint) currentPoint).addThreshold(3, val);
                            hasSensorData = true;
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
            }

            // On end, applies the symbol's icon to the open waypoint. For a named track point, it
            // also uses the symbol as the waypoint name when the name is still empty. A name
            // element that ends later still overwrites it.
            public final void handleSym(boolean start) {
                inSym = start;
                if (start) {
                    text = new StringBuilder();
                    return;
                }
                String waypointSymbol = text.toString();
                if (inWpt || inRtept) {
                    if (currentWaypoint != null) {
                        applySymbol(waypointSymbol);
                    }
                } else if (inTrkpt && namedTrackPoints) {
                    if (currentWaypoint == null) {
                        addWaypoint();
                    }
                    if (currentWaypoint.getName().isEmpty()) {
                        currentWaypoint.setName(waypointSymbol);
                    }
                    applySymbol(waypointSymbol);
                }
            }

            // Tries fallbackFormat first when it is set. If that format is missing or fails, it
            // falls through to parseDate.
            public final Date parseTime(String value) throws ParseException {
                if (fallbackFormat != null) {
                    try {
                        return fallbackFormat.parse(value);
                    } catch (Exception ignored) {
                    }
                }
                return parseDate(value);
            }

            // On end, stores the time in milliseconds on the open point and as a Date on its
            // waypoint, or on the wpt waypoint, or as the metadata date. A value that cannot be
            // parsed is ignored, which leaves the point's time at 0 and makes the sensor handlers
            // skip that point.
            public final void handleTime(boolean start) {
                inTime = start;
                if (start) {
                    text = new StringBuilder();
                    return;
                }
                try {
                    String timeStr = text.toString();
                    if (inRtept || inTrkpt) {
                        Date time = parseTime(timeStr);
                        if (currentPoint != null) {
                            currentPoint.time = time.getTime();
                        }
                        if (currentWaypoint != null) {
                            currentWaypoint.date = time;
                        }
                    } else if (inWpt) {
                        if (currentWaypoint != null) {
                            currentWaypoint.date = parseTime(timeStr);
                        }
                    } else if (inMetadata) {
                        trackDate = parseTime(timeStr);
                    }
                } catch (Exception e) {
                }
            }

            // On start, creates the track, copies the metadata name, description and date gathered
            // so far, resets the color to the default, and opens a first segment so that points
            // arriving before any trkseg still have a list.
            public final void handleTrk(boolean start) {
                inTrk = start;
                if (start) {
                    currentTrack = new Track();
                    currentTrack.setName(trackName);
                    currentTrack.setDescription(trackDescription);
                    if (trackDate != null) {
                        currentTrack.setDate(trackDate);
                    }
                    color = Aplicacion.instance.settings.defaultTrackColor;
                    currentSegment = currentTrack.startNewSegment();
                    points = currentSegment.getPoints();
                    currentSegment.lineColor = color;
                    return;
                }
                // Tracks without data are not added. Kept tracks receive pendingSegments, which
                // is cleared at the end of every track.
                if (currentTrack.hasAnyPoint()) {
                    currentTrack.setSlopeSegments(pendingSegments);
                    tracks.add(currentTrack);
                }
                pendingSegments = null;
            }

            // Acts only inside a TrackExtension. On start, resets to the default color. On end,
            // uses the named color, where unknown names give 0. In both cases the color is applied
            // to the current segment, and later segments take it from the color field.
            public final void handleDisplayColor(boolean start) {
                if (inTrackExtension) {
                    if (start) {
                        color = Aplicacion.instance.settings.defaultTrackColor;
                        text = new StringBuilder();
                    } else {
                        String colorName = text.toString();
                        color = colorFromName(colorName);
                    }
                    if (currentSegment != null) {
                        currentSegment.lineColor = color;
                    }
                }
            }

            // Marks whether a TrackExtension is open. DisplayColor depends on this, and character
            // text is collected while it is set.
            public final void handleTrackExtension(boolean start) {
                inTrackExtension = start;
            }

            // On start, builds the point from lat and lon. If either is missing or not numeric,
            // the point and flag are cleared so its children are ignored. On end, adds the point,
            // fills any missing elevation, and clears both the point and any named waypoint so the
            // next trkpt starts fresh.
            public final void handleTrkpt(boolean start, Attributes attributes) {
                inTrkpt = start;
                if (start) {
                    String latStr = attributes.getValue("lat");
                    String lonStr = attributes.getValue("lon");
                    try {
                        currentPoint = new TrackPoint2(MapProjection.normalizeLongitude(Double.parseDouble(lonStr)), MapProjection.clampLatitude(Double.parseDouble(latStr)), 0.0f, 0);
                    } catch (Exception e) {
                        currentPoint = null;
                        inTrkpt = false;
                    }
                } else {
                    if (currentPoint != null) {
                        addPoint(currentPoint);
                    }
                    float ele = 0.0f;
                    if (currentPoint != null && currentPoint.altitude == 0.0f) {
                        ele = elevationProvider.getElevation(currentPoint.latitude, currentPoint.longitude);
                        if (ele > -9999.0f) {
                            currentPoint.altitude = ele;
                        }
                    }
                    if (currentWaypoint != null && currentWaypoint.altitude == 0.0f) {
                        if (ele == 0.0f) {
                            ele = elevationProvider.getElevation(currentWaypoint.latitude, currentWaypoint.longitude);
                        }
                        if (ele > -9999.0f) {
                            currentWaypoint.altitude = ele;
                        }
                    }
                    currentWaypoint = null;
                    currentPoint = null;
                }
            }

            // On start, opens a new segment with the current color, unless the current one has no
            // points yet. On end, only clears the flag.
            public final void handleTrkseg(boolean start) {
                if (start) {
                    inTrkseg = true;
                    // the segment created with the track is reused while it is still empty
                    if (currentSegment != null && points.isEmpty()) {
                        return;
                    }
                    currentSegment = currentTrack.startNewSegment();
                    points = currentSegment.getPoints();
                    currentSegment.lineColor = color;
                    return;
                }
                inTrkseg = false;
            }

            // On end, maps the type text to a waypoint icon by name, or to a track type id through
            // TrackTypes inside a trk.
            public final void handleType(boolean start) {
                inType = start;
                if (start) {
                    text = new StringBuilder();
                } else if (inWpt || inRtept) {
                    if (currentWaypoint != null) {
                        WaypointIcon wphic = Waypoint.getTypeRegistry().getTypeByName(text.toString());
                        currentWaypoint.type = wphic.iconIndex;
                        currentWaypoint.typeLabel = wphic.label;
                    }
                } else if (inTrk) {
                    currentTrack.typeId = TrackTypes.getIdByName(text.toString());
                }
            }

            // On start, creates a waypoint, placed in the current track inside rte or trk and in
            // the global list otherwise. Bad coordinates clear the waypoint and the flag. On end,
            // an altitude still at 0.0 is looked up, with results at or below -9999 left
            // unapplied.
            public final void handleWpt(boolean start, Attributes attributes) {
                inWpt = start;
                if (start) {
                    String latStr = attributes.getValue("lat");
                    String lonStr = attributes.getValue("lon");
                    try {
                        double lat = MapProjection.clampLatitude(Double.parseDouble(latStr));
                        double lon = MapProjection.normalizeLongitude(Double.parseDouble(lonStr));
                        currentWaypoint = new GeoPhoto(currentTrack, 0, 0, lon, lat, 0.0f, null, 1, null, null);
                        if (inRte || inTrk) {
                            currentTrack.getWaypoints().add(currentWaypoint);
                        } else {
                            waypoints.add(currentWaypoint);
                        }
                    } catch (Exception e) {
                        currentWaypoint = null;
                        inWpt = false;
                    }
                } else {
                    if (currentWaypoint != null && currentWaypoint.altitude == 0.0f) {
                        float e = elevationProvider.getElevation(currentWaypoint.latitude, currentWaypoint.longitude);
                        if (e > -9999.0f) {
                            currentWaypoint.altitude = e;
                        }
                    }
                    currentWaypoint = null;
                    currentPoint = null;
                }
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Mirrors endElement's dispatch, passing the attributes to the elements that read
                // coordinates or extension types.
                switch (localName) {
                    case "TrackExtension":
                        handleTrackExtension(true);
                        break;
                    case "RoutePointExtension":
                        inRoutePointExtension = true;
                        break;
                    case "wpt":
                        handleWpt(true, attributes);
                        break;
                    case "trkpt":
                        handleTrkpt(true, attributes);
                        break;
                    case "rtept":
                        handleRtept(true, attributes);
                        break;
                    case "rpt":
                        handleRpt(attributes, true);
                        break;
                    case "desc":
                        handleDesc(true);
                        break;
                    case "name":
                        handleName(true);
                        break;
                    case "sym":
                        handleSym(true);
                        break;
                    case "type":
                        handleType(true);
                        break;
                    case "time":
                        handleTime(true);
                        break;
                    case "ele":
                        handleEle(true);
                        break;
                    case "hr":
                        handleHr(true);
                        break;
                    case "cmt":
                        handleCmt(true);
                        break;
                    case "atemp":
                        handleAtemp(true);
                        break;
                    case "power":
                        handlePower(true);
                        break;
                    case "cad":
                        handleCad(true);
                        break;
                    case "netw":
                        handleNetw(true);
                        break;
                    case "DisplayColor":
                        handleDisplayColor(true);
                        break;
                    case "author":
                        inAuthor = true;
                        break;
                    case "speed":
                        handleSpeed(true);
                        break;
                    case "trkseg":
                        handleTrkseg(true);
                        break;
                    case "rte":
                        handleRte(true);
                        break;
                    case "trk":
                        handleTrk(true);
                        break;
                    case "metadata":
                        inMetadata = true;
                        break;
                    case "ext":
                        handleExt(true, uri, attributes);
                        break;
                    default:
                        break;
                }
            }
        };
        // The patterns with a literal Z carry no zone of their own, so these two are fixed to UTC.
        this.dateFormatUtcQuoted.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.dateFormatUtcMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The preferences belong to the profile named in the app settings.
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        this.namedTrackPoints = prefs.getBoolean("named_tp", false);
        this.routePointsAsWaypoints = !prefs.getBoolean("rtp_as_trp", true);
    }

    /**
     * Returns a list holding a clone of each waypoint, so every track can own separate copies
     * whose track field is set independently.
     */
    public final ArrayList convertWaypoints(ArrayList arrayList) {
        ArrayList converted = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Waypoint w = (Waypoint) it.next();
            converted.add(w.clone());
        }
        return converted;
    }

    /**
     * Returns the tracks list whether or not the parse succeeded. When it fails, the list holds
     * whatever was gathered, without the post-processing that follows.
     */
    public ArrayList parseGpx(String path, InputStream is) {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // The handler matches local names and the extension namespace uri.
        saxParserFactory.setNamespaceAware(true);
        try {
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            try {
                // Turns off external general and parameter entities, so the reader does not load
                // external content named in the document.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser does not support switching these features
            }
            xmlReader.setContentHandler(this.handler);
            // The first pass reads the given stream. If it throws and a path is known, the file is
            // read again, decoded with the charset found by detectEncoding.
            try {
                xmlReader.parse(new InputSource(is));
            } catch (Exception ignored) {
                // Without a path there is no file to re-read, so partial results are returned as
                // they are.
                if (path == null) {
                    return this.tracks;
                }
                // The re-read starts over, so what the failed pass gathered is dropped.
                this.tracks.clear();
                this.waypoints.clear();
                this.hasSensorData = false;
                this.pendingSegments = null;
                this.currentPoint = null;
                this.currentWaypoint = null;
                this.currentExtension = null;
                // The handler's startDocument clears its element flags, so the second pass begins
                // like a fresh parse. If this pass also throws, the outer catch returns the tracks
                // gathered so far.
                xmlReader.parse(new InputSource(new InputStreamReader(new FileInputStream(path), detectEncoding(path))));
            }
        } catch (Exception e) {
            return this.tracks;
        }
        // A file holding only waypoints still produces one empty track, built from the metadata,
        // so the waypoints have an owner.
        if (this.tracks.isEmpty() && !this.waypoints.isEmpty()) {
            Track t = new Track();
            t.setName(this.trackName);
            t.setDescription(this.trackDescription);
            if (this.trackDate != null) {
                t.setDate(this.trackDate);
            }
            this.tracks.add(t);
        }
        Iterator it = this.tracks.iterator();
        while (it.hasNext()) {
            Track t = (Track) it.next();
            t.setLoaded(true);
            // An empty track name is derived from the file path.
            if (t.getName().isEmpty()) {
                TrackImport.setTrackNameFromPath(t, path);
            }
            if (t.getDescription().isEmpty()) {
                t.setDescription(this.trackDescription);
            }
            if (!this.waypoints.isEmpty()) {
                // With one track, the original waypoints are attached. With several tracks, each
                // gets its own clones, since the loop sets each waypoint's track field.
                ArrayList ws = this.tracks.size() > 1 ? convertWaypoints(this.waypoints) : this.waypoints;
                Iterator it2 = ws.iterator();
                while (it2.hasNext()) {
                    ((Waypoint) it2.next()).track = t;
                }
                t.getWaypoints().addAll(ws);
            }
            // The first point's timestamp, when above 0, replaces any date taken from metadata.
            TrackPoint2 tp = t.getFirstPoint();
            if (tp != null && tp.time > 0) {
                t.setDate(new Date(tp.time));
            }
            // hasSensorData covers the whole file, so when any point had a sensor value, zones are
            // collected for every track.
            if (this.hasSensorData) {
                new HeartRateZones().collect(t);
            }
        }
        return this.tracks;
    }

    /**
     * Reads the first line in lowercase, finds "encoding", and takes the text between the next
     * double quote and the one after it. For encoding="ISO-8859-1" this gives "iso-8859-1".
     * Searching from "encoding" skips the version attribute's quotes. Any exception, such as an
     * unreadable or empty file, keeps the default "utf-8".
     */
    public final String detectEncoding(String path) {
        String charsetName = "utf-8";
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(path))) {
            String firstLine = bufferedReader.readLine().toLowerCase(Locale.US);
            int pos = firstLine.indexOf("encoding");
            if (pos > -1) {
                int sp1 = firstLine.indexOf("\"", pos) + 1;
                int sp2 = firstLine.indexOf("\"", sp1);
                charsetName = firstLine.substring(sp1, sp2);
            }
        } catch (Exception e) {
        }
        return charsetName;
    }
}
