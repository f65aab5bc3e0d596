/*
 * Reads GPX waypoints from a stream with a namespace-aware SAX handler and returns them as
 * PoiRecord objects in document order. The anonymous handler keeps one flag per open element and
 * collects text into a StringBuilder that each start tag replaces. At the matching end tag it
 * copies that text into the current waypoint. Time text goes through a chain of date patterns, and
 * ext elements in the extension namespace become MediaOpener overlays. If the stream fails and a
 * filename is given, the same handler reparses the file; every other failure is swallowed.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GpxWaypointParser {

    /**
     * This is the waypoint being filled between a wpt start tag and its end tag. It is shared with
     * the handler, reset at document start and after parsing, and null when the wpt coordinates
     * failed to parse.
     */
    private PoiRecord currentWaypoint;
    /**
     * Holds the overlay built at an ext start tag until its end tag attaches it. It stays null for
     * ICON entries, which are therefore skipped.
     */
    private MediaOpener currentIcon;

    /**
     * Returns a raw list of PoiRecord that is empty or partial when parsing fails, but never null.
     * A null filename disables the reparse fallback.
     */
    public ArrayList parseGpx(String filename, InputStream stream) {

        final ArrayList waypoints = new ArrayList();
        final Locale local=Locale.US;
        // Patterns 1 and 2 expect a numeric zone offset. Patterns 3 and 4 take a trailing Z
        // literally and are pinned to UTC. Pattern 5 has no zone, so text it parses is read in the
        // device default zone.
        final SimpleDateFormat dateformat1 = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ", local);
        final SimpleDateFormat dateformat2 = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSSZ", local);
        final SimpleDateFormat dateformat3 = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'", local);
        dateformat3.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat dateformat4 = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", local);
        dateformat4.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat dateformat5 = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", local);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handler matches local names and the extension namespace uri.
        spf.setNamespaceAware(true);
        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            DefaultHandler handler = new DefaultHandler() {

                // characters tests these flags in the order of its else-if chain, so when two are
                // set at once the first one in that chain decides whether text is kept.
                private boolean inWaypoint = false;
                private boolean inName = false;
                private boolean inDesc = false;
                private boolean inEle = false;
                private boolean inUrl = false;
                private boolean inUrlName = false;
                private boolean inLink = false;
                private boolean inText = false;
                private boolean inCache = false;
                private boolean inTime = false;
                private boolean inExt = false;

                // A new builder is created at each relevant start tag. SAX may split one element's
                // text over several characters calls, which is why text is appended.
                private StringBuilder buffer;

                @Override
                public void characters(char[] ch, int start, int length) {
                    String tmp;
                    tmp = new String(ch,start,length);
                    if (inName){
                        if (inWaypoint) buffer.append(tmp);
                    }else if (inDesc){
                        if (inWaypoint) buffer.append(tmp);
                    }else if (inEle){
                        if (inWaypoint) buffer.append(tmp);
                    }else if (inTime){
                        if (inWaypoint) buffer.append(tmp);
                    }else if (inExt){
                        // Extension text is kept only while an overlay is pending, so an ICON ext
                        // collects nothing, and link text counts only inside a link element.
                        if (currentIcon!=null) buffer.append(tmp);
                    }else if (inUrl){
                        if (inWaypoint) buffer.append(tmp);
                    }else if (inUrlName){
                        if (inWaypoint) buffer.append(tmp);
                    }else if (inText){
                        if (inWaypoint&&inLink) buffer.append(tmp);
                    }
                }

                @Override
                public void endElement(String namespaceURI, String localName, String qName) {
                    if (localName.compareTo("wpt") == 0){
                        inWaypoint=false;
                        if (currentWaypoint!=null){
                            waypoints.add(currentWaypoint);
                        }
                    }else if (localName.compareTo("time") == 0){
                        inTime=false;
                        if (inWaypoint){
                            // An unparseable time leaves the date as the constructor set it, and
                            // the rest of the waypoint still loads.
                            try {
                                currentWaypoint.date = parseDate(buffer.toString());
                            } catch (Exception e) {
                                //La etiqueta time no es una fecha válida
                            }
                        }
                    }else if (localName.compareTo("ele") == 0){
                        inEle=false;
                        try {
                            if (inWaypoint){
                                // Elevation text such as 123.4 is parsed as a double and narrowed
                                // to float.
                                currentWaypoint.altitude = (float)Double.parseDouble(buffer.toString());
                            }
                        } catch (NumberFormatException e) {
                            //La etiqueta ele no es un número válido
                        }
                    }else if (localName.compareTo("name") == 0){
                        inName=false;
                        // The first name inside a cache element replaces the waypoint name and
                        // moves the old name into altName. Since altName is then non-null, later
                        // cache names are ignored. Example: wpt name A, then cache name B gives
                        // name B and altName A.
                        if (inWaypoint && inCache && currentWaypoint.getAltName()==null) {
                            currentWaypoint.setAltName(currentWaypoint.getName());
                            currentWaypoint.setName(buffer.toString());
                        }
                        if (inWaypoint && !inCache) currentWaypoint.setName(buffer.toString());
                    }else if (localName.compareTo("desc") == 0){
                        inDesc=false;
                        if (inWaypoint) currentWaypoint.setDescription(buffer.toString());
                    }else if (localName.compareTo("url") == 0){
                        inUrl=false;
                        // A link element's href also goes through setEmail, so whichever of the
                        // two comes later is kept; urlname and link text share setPhone the same
                        // way.
                        if (inWaypoint) currentWaypoint.setEmail(buffer.toString());
                    }else if (localName.compareTo("urlname") == 0){
                        inUrlName=false;
                        if (inWaypoint) currentWaypoint.setPhone(buffer.toString());
                    }else if (localName.compareTo("link") == 0){
                        inLink=false;
                    }else if (localName.compareTo("text") == 0){
                        inText=false;
                        if (inWaypoint&&inLink) currentWaypoint.setPhone(buffer.toString());
                    }else if (localName.compareTo("cache") == 0){
                        inCache=false;
                    }else if (localName.compareTo("ext") == 0) {
                        // inExt is cleared only under the same condition that set it in
                        // startElement.
                        if (inWaypoint && namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
                            inExt = false;
                            if (currentIcon!=null) {
                                currentIcon.setPath(buffer.toString());
                                currentWaypoint.addOverlay(currentIcon);
                                currentIcon=null;
                            }
                        }
                    }
                }

                // Tries the patterns in turn and lets the last one's ParseException reach
                // endElement. A value ending in .500Z fails pattern 3 at the dot and is read by
                // pattern 4 in UTC. Pattern 5 is the last resort in both branches. Because
                // DateFormat.parse(String) need not consume the whole text, pattern 5 ignores any
                // trailing zone.
                private Date parseDate(String toString) throws ParseException {
                    Date result;
                    if (toString.endsWith("Z")){
                        try {
                            result = dateformat3.parse(toString);
                        } catch (Exception e) {
                            try {
                                result=dateformat4.parse(toString);
                            } catch (Exception e1) {
                                result=dateformat5.parse(toString);
                            }
                        }
                    }else{
                        try {
                            result=dateformat1.parse(toString);
                        } catch (Exception e) {
                            try {
                                result=dateformat2.parse(toString);
                            } catch (Exception e1) {
                                result=dateformat5.parse(toString);
                            }
                        }
                    }
                    return result;
                }

                @Override
                public void startDocument() throws SAXException {
                    super.startDocument();
                    // A reparse reuses this handler, so clearing the list here keeps records from
                    // the failed first pass from being duplicated.
                    waypoints.clear();
                    inWaypoint=inName=inDesc=inEle=inUrl=inUrlName=inLink=inText=inCache=inTime=inExt=false;
                    currentWaypoint=null;
                    currentIcon=null;
                }

                @Override
                public void startElement(String namespaceURI, String localName,
                                         String qName, Attributes attr) {
                    if (localName.compareTo("wpt")==0){
                        // Longitude is passed to PoiRecord before latitude.
                        inWaypoint=true;
                        String lat=attr.getValue("lat");
                        String lng=attr.getValue("lon");

                        try {
                            currentWaypoint = new PoiRecord(null, 0,0,Double.parseDouble(lng),Double.parseDouble(lat),0.0f,
                                    null, 2, null, null, null, null, null, null, null);
                        } catch (NumberFormatException e) {
                            // Clearing inWaypoint as well makes every child of this wpt skip its
                            // update.
                            currentWaypoint=null;
                            inWaypoint=false;
                        }
                    }else if (localName.compareTo("name") == 0){
                        inName=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("desc") == 0){
                        inDesc=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("ele") == 0){
                        inEle=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("time") == 0){
                        inTime=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("url") == 0){
                        inUrl=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("urlname") == 0){
                        inUrlName=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("link") == 0){
                        inLink=true;
                        // The href is stored at once, and the nested text element later supplies
                        // the setPhone value.
                        if (inWaypoint) currentWaypoint.setEmail(attr.getValue("href"));
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("text") == 0){
                        inText=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("cache") == 0){
                        inCache=true;
                        buffer = new StringBuilder();
                    }else if (localName.compareTo("ext") == 0) {
                        // Ext elements outside a waypoint or in another namespace are ignored.
                        if (inWaypoint && namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
                            inExt = true;
                            String type=attr.getValue("type");
                            // For non-ICON types, type must name a MediaOpener.MediaType constant
                            // and subtype must be an integer. A missing or invalid value of either
                            // falls back to TEXTO with subtype 0.
                            if (!"ICON".equals(type)) {
                                try {
                                    int subtype = Integer.parseInt(attr.getValue("subtype"));
                                    currentIcon = new MediaOpener(MediaOpener.MediaType.valueOf(type), "", subtype);
                                } catch (Exception e) {
                                    currentIcon = new MediaOpener(MediaOpener.MediaType.TEXTO, "", 0);
                                }
                            }
                            buffer = new StringBuilder();
                        }
                    }
                }
            };

            xr.setContentHandler(handler);
            // External entities are never loaded
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            try {
                try {
                    xr.parse(new InputSource(stream));
                } catch (Exception e) {
                    // Without a filename the failure goes to the outer catch, and the list is
                    // returned as it stands.
                    if (filename==null) throw new Exception(e);
                    try (FileInputStream fis = new FileInputStream(filename)) {
                        // The file is reread through a reader set to the encoding that
                        // XmlEncodingDetector.readXmlEncoding returns for it.
                        xr.parse(new InputSource(new InputStreamReader (fis,
                                XmlEncodingDetector.readXmlEncoding(filename))));
                    }
                }
            } finally {
                try {
                    // The caller's stream is closed whether or not parsing succeeded.
                    if (stream!=null) stream.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
        }
        // Clearing the shared fields keeps the last waypoint and icon from outliving the call.
        currentWaypoint=null;
        currentIcon=null;
        return waypoints;
    }
}
