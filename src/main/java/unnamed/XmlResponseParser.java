/*
 * Turns an XML response string into a response object chosen by the text of the first type
 * element. success, activity_stopped, error and activity_updated give StatusResponse with statuses
 * 5, 3, 4 and 1, and error may also carry a reason. activity_started gives an
 * ActivityStartedResponse holding the parsed activity_id. A single namespace-aware DocumentBuilder
 * is built once and shared by every parseResponse call, so calls should not run concurrently.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlResponseParser {
    public DocumentBuilder builder;

    public XmlResponseParser() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // Documents containing a DOCTYPE are rejected at parse time where the parser honours
            // this feature.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // not every parser supports this feature
        }
        this.builder = factory.newDocumentBuilder();
    }

    public Countable parseResponse(String string) throws Exception {
        // The string is encoded with the platform default charset before parsing.
        Document document = this.builder.parse(new ByteArrayInputStream(string.getBytes()));
        Element element_type = (Element)document.getElementsByTagName("type").item(0);
        // A response without a type element fails with a message-less Exception; an empty type
        // element throws NullPointerException below.
        if(element_type == null) {
            throw new Exception();
        }
        String text = element_type.getFirstChild().getNodeValue();
        switch(text) {
            case "success": {
                StatusResponse response = new StatusResponse();
                response.setStatus(5);
                return response;
            }
            case "activity_started": {
                ActivityStartedResponse la = new ActivityStartedResponse();
                Element i = (Element)document.getElementsByTagName("activity_id").item(0);
                // A missing or empty activity_id element throws NullPointerException, and
                // non-numeric text throws NumberFormatException.
                la.activityId = Long.parseLong(i.getFirstChild().getNodeValue());
                return la;
            }
            case "activity_stopped": {
                StatusResponse response = new StatusResponse();
                response.setStatus(3);
                return response;
            }
            case "error": {
                StatusResponse response = new StatusResponse();
                response.setStatus(4);
                Node node = (Element)document.getElementsByTagName("reason").item(0);
                // The reason is optional; it stays unset when the element is absent or empty.
                if(node != null && node.hasChildNodes()) {
                    response.reason = node.getFirstChild().getNodeValue();
                }
                return response;
            }
            case "activity_updated": {
                StatusResponse response = new StatusResponse();
                response.setStatus(1);
                return response;
            }
            default:
                // Unrecognised types return null, which callers must handle.
                return null;
        }
    }
}
