/*
 * Wraps parsing of a stored XML string in a Callable so it can run on an executor. call hands the
 * string to XmlDocumentParser.INSTANCE and lets any IOException or XmlPullParserException
 * propagate.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParserException;

public final class XmlParseCallable implements Callable<FeedResponse> {
    public String xml;

    public XmlParseCallable(String xml) {
        this.xml = xml;
    }

    @Override
    public FeedResponse call() throws IOException, XmlPullParserException {
        return XmlDocumentParser.INSTANCE.parse(this.xml);
    }
}
