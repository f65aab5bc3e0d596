package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a PDF object stream: a header of /N pairs of object number and offset, followed by the
 * objects in order.
 */
public class ObjectStreamParser extends PdfTokenParser {


    public final PdfStream source;
    public List objects = null;

    /**
     * Constructor.
     *
     * @param si     The object stream to parse.
     * @param params The document the parsed objects belong to.
     * @throws IOException If there is an error reading from the stream.
     */
    public ObjectStreamParser(PdfStream si, PdfCatalog params) throws IOException {
        super(si.createInputSource());
        document = params;
        source = si;
    }

    /**
     * The objects that have been parsed from the stream.
     *
     * @return A list of objects from the stream.
     */
    public List getObjects() {
        return objects;
    }

    /**
     * This will parse the tokens in the stream. This will close the stream when
     * it is finished parsing.
     *
     * @throws IOException If there is an error parsing the stream.
     */
    public void parseObjects() throws IOException {
        try {
            int numberOfObjects = source.getInt("N");

            List objectNumbers = new ArrayList(numberOfObjects);

            objects = new ArrayList(numberOfObjects);
            for (int i = 0; i < numberOfObjects; i++) {
                long objectNumber = readLong();
                // The offset is read and discarded; each object gets its number by position, not
                // by offset.
                readInt();
                objectNumbers.add(objectNumber);
            }
            int idx = 0;
            CosBase parsedObject;
            while ((parsedObject = parseObject()) != null) {
                COSObject obj = new COSObject(parsedObject);
                // Objects stored in an object stream always have generation 0 in PDF.
                obj.setGeneration(0);

                // Objects beyond /N are logged and dropped.
                if (idx >= objectNumbers.size()) {
                    Log.e("PdfBoxAndroid", "/ObjStm (object stream) has more objects than /N " + numberOfObjects);
                    break;
                }
                obj.setNumber((Long) objectNumbers.get(idx));

                objects.add(obj);
                // Consumes an optional endobj after each object.
                if (!input.isEOF() && input.peek() == 'e') {
                    readEndObject();
                }
                idx++;
            }

        } finally {
            // The input is closed even when parsing fails, so the parser cannot be reused.
            input.close();
        }
    }


}
