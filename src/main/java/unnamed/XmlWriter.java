/*
 * Subclasses supply writeChanges, which builds the body through startElement, endElement and the
 * attribute helpers, while write sets up the serializer around it. Element names are kept on a
 * stack so endElement closes the most recently opened one; each startElement needs a matching
 * endElement before writeChanges returns.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Writes one XML document to a stream: write() opens it, runs writeChanges() and closes it.
 */
public abstract class XmlWriter {
    public XmlSerializer serializer;
    public final Deque<String> open = new ArrayDeque<>();

    public abstract void writeChanges() throws IOException;

    public void write(OutputStream out) throws IOException {
        try {
            // A new serializer is made for each write, and a factory failure is rethrown as
            // IOException, so callers deal with one exception type.
            serializer = XmlPullParserFactory.newInstance().newSerializer();
        } catch (Exception e) {
            throw new IOException(e);
        }
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", null);
        writeChanges();
        serializer.endDocument();
        serializer.flush();
    }

    public void startElement(String name) throws IOException {
        serializer.startTag(null, name);
        open.push(name);
    }

    public void endElement() throws IOException {
        serializer.endTag(null, open.pop());
    }

    public void writeAttribute(String name, String value) throws IOException {
        // A null value leaves the attribute out entirely.
        if (value != null) serializer.attribute(null, name, value);
    }

    public void writeLongAttribute(String name, long value) throws IOException {
        writeAttribute(name, String.valueOf(value));
    }

    public void writeIntAttribute(String name, int value) throws IOException {
        writeAttribute(name, String.valueOf(value));
    }

    public void writeDoubleAttribute(String name, double value) throws IOException {
        // Locale.US keeps a dot as the decimal separator, with seven decimals. Example: 1.5
        // becomes "1.5000000".
        writeAttribute(name, String.format(Locale.US, "%.7f", value));
    }
}
