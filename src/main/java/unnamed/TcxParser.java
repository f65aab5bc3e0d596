package unnamed;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Runs a SAX pass over a TCX (Garmin Training Center) document with the given content handler;
 * the error handler may be null.
 */
public class TcxParser {
    public final ContentHandler handler;
    public final ErrorHandler errorHandler;

    public TcxParser(ContentHandler handler, ErrorHandler errorHandler) {
        this.handler = handler;
        this.errorHandler = errorHandler;
    }

    public void parse(InputSource source) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        if (errorHandler != null) reader.setErrorHandler(errorHandler);
        reader.parse(source);
    }
}
