/*
 * Parses a LOC-style XML document with a SAX handler whose fields carry the current waypoint
 * between callbacks. A record is added only at the closing waypoint tag, and only when both
 * coordinates parsed. When no stream is given, the file at path is opened and closed here; a
 * stream passed in is left open.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the waypoints of a LOC file (&lt;loc&gt;&lt;waypoint&gt;&lt;name id=".."&gt;, &lt;coord
 * lat lon&gt;, &lt;type&gt;, &lt;link&gt;). The id becomes the name and the name text the
 * description; geocaches get type 2. Null when the file can't be read.
 */
public abstract class WaypointXmlReader {

    public static ArrayList<PoiRecord> readWaypoints(String path, InputStream stream) {
        final ArrayList<PoiRecord> result = new ArrayList<>();
        InputStream opened = null;
        try {
            // Only a stream opened here is kept in opened, so the finally block closes just that
            // one.
            if (stream == null) stream = opened = new FileInputStream(path);
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(stream), new DefaultHandler() {
                final StringBuilder text = new StringBuilder();
                String id, name, type, link;
                double lat = Double.NaN, lon = Double.NaN;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes a) {
                    // Clearing at every start tag means an end tag sees only the text since the
                    // most recent start tag.
                    text.setLength(0);
                    switch (qName) {
                        case "waypoint":
                            // Reset for each waypoint, so a waypoint without a name, type or link
                            // does not inherit the previous one's.
                            id = name = type = link = null;
                            lat = lon = Double.NaN;
                            break;
                        case "name":
                            id = a.getValue("id");
                            break;
                        case "coord":
                            // A missing or non-numeric value leaves lat or lon as NaN, so the
                            // waypoint is skipped at its end tag.
                            try {
                                lat = Double.parseDouble(a.getValue("lat"));
                                lon = Double.parseDouble(a.getValue("lon"));
                            } catch (Exception ignored) {
                            }
                            break;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // The parser may deliver one text node in several calls, so the pieces are
                    // appended.
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String v = text.toString().trim();
                    switch (qName) {
                        case "name":
                            name = v;
                            break;
                        case "type":
                            type = v;
                            break;
                        case "link":
                            link = v;
                            break;
                        case "waypoint":
                            if (Double.isNaN(lat) || Double.isNaN(lon)) break;
                            // For example, <name id="GC12AB">Old mill</name> gives the name
                            // "GC12AB" and the description "Old mill". Without an id, the text
                            // serves as both.
                            String wName = id != null && !id.isEmpty() ? id : name;
                            // This is a case-insensitive substring test, so "Geocache|Traditional"
                            // gives 2, and any other or missing type gives 1.
                            int wType = type != null && type.toLowerCase().contains("geocache") ? 2 : 1;
                            PoiRecord p = new PoiRecord(null, 0, 0, lon, lat, 0f, null, wType,
                                    wName == null ? "" : wName, name == null ? "" : name, null, null, null, link, null);
                            result.add(p);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            // A failure partway through keeps the waypoints already read; the result is null only
            // when there are none.
            return result.isEmpty() ? null : result;
        } finally {
            IoUtils.closeQuietly(opened);
        }
        return result;
    }
}
