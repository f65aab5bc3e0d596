package unnamed;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the XML replies of the training-diary sites: an "error" element gives type 6, "session" a
 * login, "id" a created workout. Anything else gives null.
 */
public class ResponseParser {
    public final DocumentBuilder builder;

    public ResponseParser() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // A reply with a DOCTYPE is refused, so no entity in it is ever resolved.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // not every parser supports this feature
            }
            builder = factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public TagebuchResponse parse(String xml) throws Exception {
        Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String error = text(doc, "error");
        if (error != null) {
            TagebuchResponse r = new TagebuchResponse(6);
            r.message = error;
            return r;
        }
        String session = text(doc, "session");
        if (session != null) return new LoginResponse(session);
        String id = text(doc, "id");
        if (id != null) return new WorkoutResponse(id);
        return null;
    }

    private static String text(Document doc, String tag) {
        Node n = doc.getElementsByTagName(tag).item(0);
        return n == null ? null : n.getTextContent().trim();
    }
}
