/*
 * Streams OSM XML into a MapDataSink. parse creates the user and changeset caches, parseStream
 * drives the element callbacks, and the caches are dropped afterwards. An opening node, way or
 * relation loads the shared fields; child tag, nd and member elements add to tags, nodeRefs and
 * members. The matching end element builds the element through ElementFactory and hands it to the
 * sink. The callbacks read the caches, so they only work while parse is running.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OsmXmlParser extends XmlParserBase implements XmlContentHandler {

    public final MapDataSink sink;

    public final ElementFactory elementFactory;

    public Long changesetId;

    public long id = -1;
    public Instant timestamp;
    public int version = 0;
    public Double lat;
    public Double lon;

    /**
     * Stays null for an element with no tag children and is passed to the factory as null in that
     * case.
     */
    public Map tags;
    public List members = new ArrayList<>();
    public List nodeRefs = new LinkedList<>();
    public Map userCache;
    public Map changesetCache;

    public OsmXmlParser(MapDataSink sink, ElementFactory elementFactory) {
        this.sink = sink;
        this.elementFactory = elementFactory;
    }

    @Override
    public void onEndElement() {
        String elementName = getElementName();
        if (elementName.equals("node")) {
            // lat and lon are set only for nodes and are never reset between elements. The
            // changeset entry is looked up with the id read at the opening element.
            sink.onNode(elementFactory.createNode(id, version, lat, lon, tags, (ExpiringEntry) changesetCache.get(changesetId), timestamp));
        } else if (elementName.equals("way")) {
            sink.onWay(elementFactory.createWay(id, version, nodeRefs, tags, (ExpiringEntry) changesetCache.get(changesetId), timestamp));
            // The list is replaced rather than cleared, so the one already handed to the factory
            // is not emptied.
            nodeRefs = new LinkedList<>();
        } else if (elementName.equals("relation")) {
            sink.onRelation(elementFactory.createRelation(id, version, members, tags, (ExpiringEntry) changesetCache.get(changesetId), timestamp));
            members = new ArrayList();
        }
        if (elementName.equals("node") || elementName.equals("way") || elementName.equals("relation")) {
            tags = null;
        }
    }

    @Override
    public void onStartElement() {
        String elementName = getElementName();
        if (elementName.equals("tag")) {
            if (tags == null) {
                tags = new HashMap();
            }
            tags.put(getAttributeValue("k"), getAttributeValue("v"));
        } else if (elementName.equals("nd")) {
            nodeRefs.add(getLongAttribute("ref"));
        } else if (elementName.equals("member")) {
            // Locale.UK keeps the upper-casing independent of the device locale. A type name with
            // no matching ElementType constant throws IllegalArgumentException.
            members.add(elementFactory.createMember(getLongAttribute("ref").longValue(), getAttributeValue("role"), OsmElement.ElementType.valueOf(getAttributeValue("type").toUpperCase(Locale.UK))));
        } else if (elementName.equals("bounds")) {
            OsmBounds bb = new OsmBounds(getDoubleAttribute("minlat").doubleValue(),
                    getDoubleAttribute("minlon").doubleValue(),
                    getDoubleAttribute("maxlat").doubleValue(),
                    getDoubleAttribute("maxlon").doubleValue());
            sink.onBound(bb);
        } else if (elementName.equals("node") || elementName.equals("way") || elementName.equals("relation")) {
            timestamp = readTimestamp();
            changesetId = getLongAttribute("changeset");
            // Only the first element seen for a changeset creates its entry, so that element's
            // user attributes are kept for the whole changeset. expiryTime holds the changeset id
            // itself.
            if (changesetId != null && !changesetCache.containsKey(changesetId)) {
                ExpiringEntry entry = new ExpiringEntry();
                entry.expiryTime = changesetId;
                entry.payload = readUser();
                changesetCache.put(changesetId, entry);
            }
            // A missing id makes unboxing into the long field throw NullPointerException. A
            // missing version becomes -1.
            id = getLongAttribute("id");
            Integer vers = getIntegerAttribute("version");
            version = vers != null ? vers.intValue() : -1;
            if (elementName.equals("node")) {
                lat = getDoubleAttribute("lat");
                lon = getDoubleAttribute("lon");
            }
        }
    }

    public final OsmUser readUser() {
        Long uid = getLongAttribute("uid");
        if (uid == null) {
            return null;
        }
        // The first name seen for a uid is kept, and later user attributes for that uid are
        // ignored.
        if (!userCache.containsKey(uid)) {
            OsmUser user2 = new OsmUser(uid, getAttributeValue("user"));
            userCache.put(uid, user2);
            return user2;
        }
        return (OsmUser) userCache.get(uid);
    }

    public final Instant readTimestamp() {
        String timeString = getAttributeValue("timestamp");
        if (timeString == null) {
            return null;
        }
        // Expects ISO-8601 instant text; any other format throws DateTimeParseException.
        return Instant.parse(timeString);
    }

    @Override
    public Void parse(InputStream parseInpStream) throws IOException {
        this.userCache = new HashMap();
        this.changesetCache = new HashMap();
        parseStream(parseInpStream);
        this.userCache = null;
        this.changesetCache = null;
        return null;
    }
}
