/*
 * Every request goes through open, which appends a relative path to the configured base URL and
 * adds timeouts and the optional User-Agent and Authorization headers. fetchNodes makes one GET
 * with the ids joined by commas and streams the reply into OsmXmlParser. uploadChanges makes three
 * requests in order through send: create returns the changeset id, and upload posts the osmChange
 * body and returns a diff that readDiff turns into OsmResponse entries. The close request runs in
 * a finally block. check turns any non-2xx status into an IOException carrying the error body or
 * the status message.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The calls of the OSM API 0.6 the app makes: read nodes by id, and upload changes in one
 * changeset (open it, send an osmChange document, close it). A failed call throws IOException with
 * the server's status and message.
 */
public class OsmClient {
    public final OsmApiConfig config;

    public OsmClient(OsmApiConfig config) {
        this.config = config;
    }

    /** The nodes with the given ids; ids the server does not know are missing from the list. */
    public List<PositionHolder> fetchNodes(List<Long> ids) throws IOException {
        // Joins the ids with commas, so [5, 7, 9] gives 5,7,9; an empty list gives an empty
        // parameter.
        StringBuilder q = new StringBuilder();
        for (Long id : ids) {
            if (q.length() > 0) q.append(',');
            q.append(id);
        }
        final List<PositionHolder> nodes = new ArrayList<>();
        HttpURLConnection c = open("nodes?nodes=" + q, "GET");
        try {
            int code = c.getResponseCode();
            // A 404 or 410 status returns the empty list here, before check would turn it into an
            // exception.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) return nodes;
            check(c);
            try (InputStream in = c.getInputStream()) {
                // Only nodes are kept; bounds, ways and relations in the reply fall into empty
                // callbacks.
                new OsmXmlParser(new MapDataSink() {
                    @Override
                    public void onBound(OsmBounds bound) {
                    }

                    @Override
                    public void onNode(PositionHolder node) {
                        nodes.add(node);
                    }

                    @Override
                    public void onWay(NodeContainer way) {
                    }

                    @Override
                    public void onRelation(OsmRelation relation) {
                    }
                }, new ModelFactoryImpl()).parse(in);
            }
        } finally {
            // Runs whether parsing succeeded or threw.
            c.disconnect();
        }
        return nodes;
    }

    /**
     * Sends the elements in a new changeset with the comment and extra changeset tags, and closes
     * it. Each entry of the server's answer goes to handler as an OsmResponse. Returns the
     * changeset id.
     */
    public long uploadChanges(String comment, Map<String, String> tags, List<CacheEntry> elements, ValueConsumer handler) throws IOException {
        // Body of the create request: an osm element wrapping one changeset, tagged first with
        // created_by from the user agent, then the optional comment, then each extra tag.
        XmlWriter changeset = new XmlWriter() {
            @Override
            public void writeChanges() throws IOException {
                startElement("osm");
                startElement("changeset");
                writeTag("created_by", config.userAgent);
                if (comment != null) writeTag("comment", comment);
                if (tags != null) {
                    for (Map.Entry<String, String> t : tags.entrySet()) writeTag(t.getKey(), t.getValue());
                }
                endElement();
                endElement();
            }

            private void writeTag(String k, String v) throws IOException {
                startElement("tag");
                writeAttribute("k", k);
                writeAttribute("v", v);
                endElement();
            }
        };
        // The create reply is the changeset id as text; a reply that is not a number throws
        // NumberFormatException.
        long id = Long.parseLong(send("changeset/create", "PUT", changeset).trim());
        try {
            String diff = send("changeset/" + id + "/upload", "POST", new OsmChangeWriter(id, elements));
            // The diff is always fetched but only parsed when a handler is given.
            if (handler != null) readDiff(diff, handler);
        } finally {
            // Closes the changeset even when the upload or diff parsing throws; an exception
            // thrown by close replaces the earlier one.
            send("changeset/" + id + "/close", "PUT", null);
        }
        return id;
    }

    /** The diffResult answer: one element per uploaded element, with old_id, new_id and new_version. */
    private static void readDiff(String diff, ValueConsumer handler) throws IOException {
        try {
            XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
            p.setInput(new java.io.StringReader(diff));
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                // Any start tag with an old_id attribute counts as an entry, whatever its name; a
                // missing new_id or new_version becomes null.
                if (e != XmlPullParser.START_TAG || p.getAttributeValue(null, "old_id") == null) continue;
                String newId = p.getAttributeValue(null, "new_id");
                String newVersion = p.getAttributeValue(null, "new_version");
                handler.accept(new OsmResponse(Long.parseLong(p.getAttributeValue(null, "old_id")),
                        newId != null ? Long.valueOf(newId) : null,
                        newVersion != null ? Integer.valueOf(newVersion) : null));
            }
        } catch (IOException e) {
            // IOException passes through unchanged; parser and number errors are wrapped so
            // callers only see IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private String send(String path, String method, XmlWriter body) throws IOException {
        HttpURLConnection c = open(path, method);
        try {
            // Output is enabled even without a body, and the stream below is opened and closed, so
            // the close request sends an empty body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                if (body != null) body.write(out);
            }
            check(c);
            try (InputStream in = c.getInputStream()) {
                return read(in);
            }
        } finally {
            c.disconnect();
        }
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        // The path is appended directly, so apiUrl must end with '/': a base ending in 0.6/ plus
        // changeset/create gives 0.6/changeset/create.
        HttpURLConnection c = (HttpURLConnection) new URL(config.apiUrl + path).openConnection();
        c.setRequestMethod(method);
        // Connecting gives up after 15 s and each read after 120 s.
        c.setConnectTimeout(15000);
        c.setReadTimeout(120000);
        if (config.userAgent != null) c.setRequestProperty("User-Agent", config.userAgent);
        if (config.authorization != null) c.setRequestProperty("Authorization", config.authorization);
        return c;
    }

    private static void check(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // Integer division keeps 200 to 299 as success: 201/100 is 2, while 304/100 is 3 and
        // throws.
        if (code / 100 != 2) {
            InputStream err = c.getErrorStream();
            throw new IOException(code + " " + (err != null ? read(err) : c.getResponseMessage()));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Collects the whole stream in 8 KB chunks and decodes it as UTF-8 once at the end, so
        // multi-byte characters split across chunks stay intact.
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
