/*
 * Runs a pull parser over an XML stream and passes each start and end tag to subclass callbacks.
 * It keeps open element names on a stack and the latest text in a field. Helpers let callbacks
 * read the current element and typed attributes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlParserBase {
    /**
     * Created on first use and reused by later parseStream calls.
     */
    public XmlPullParser parser;
    public String text;
    /**
     * onStartElement runs before the current name is pushed and onEndElement after it is popped,
     * so neither sees its own element on the stack.
     */
    public Stack elementStack = new Stack();

    public abstract void onEndElement();

    public abstract void onStartElement();

    public String getAttributeValue(String s) {
        return parser.getAttributeValue(null, s);
    }

    /**
     * An absent attribute gives null. A value that doesn't parse throws NumberFormatException, and
     * inside a callback parseStream wraps that as XmlParseException.
     */
    public Double getDoubleAttribute(String s) {
        String val = getAttributeValue(s);
        if (val != null)
            return Double.parseDouble(val);
        return null;
    }

    public Integer getIntegerAttribute(String s) {
        String val = getAttributeValue(s);
        if (val != null)
            return Integer.parseInt(val);
        return null;
    }

    public Long getLongAttribute(String s) {
        String val = getAttributeValue(s);
        if (val != null)
            return Long.parseLong(val);
        return null;
    }

    public String getElementName() {
        return parser.getName();
    }

    public void setText(String text) {
        this.text = text;
    }

    @SneakyThrows
    public final void parseStream(InputStream is) {

        try {
            if (parser == null)
                parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = null;
                        onStartElement();
                        elementStack.push(parser.getName());
                        break;
                    case XmlPullParser.TEXT:
                        // Each TEXT event replaces text, and tags clear it. onEndElement therefore
                        // sees only text read after the most recent tag.
                        setText(parser.getText());
                        break;
                    case XmlPullParser.END_TAG:
                        elementStack.pop();
                        onEndElement();
                        text = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            // IOException escapes unwrapped, undeclared through SneakyThrows. Other failures,
            // including those from callbacks, become XmlParseException with the parser position
            // when a parser exists.
            throw e;
        } catch (Exception e) {
            if (parser != null)
                throw new XmlParseException(parser.getPositionDescription(), e);
            else
                throw new XmlParseException(e);
        }
    }

}
