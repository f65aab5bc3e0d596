/*
 * Reads a PDF cross-reference stream and records where each object lives. The W array gives the
 * byte widths of the three fields in each entry, and the Index array gives pairs of first object
 * number and count. Entries are read in order, each object number following the one before. Type 1
 * entries map an object key to a byte offset, type 2 entries map it to the negated number of the
 * containing stream, and other types are skipped. The input is closed when parsing ends, even on
 * failure.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;

public class XrefStreamParser extends AbstractParser {
    public PdfStream document;
    public XrefTable target;

    /**
     * Reads the stream's input and stores the catalog and target table for parseEntries;
     * parseEntries closes that input, so it can run only once.
     */
    public XrefStreamParser(PdfStream pdfStream, PdfCatalog pdfCatalog, XrefTable xrefTable) throws IOException {
        super(pdfStream.getInputStream());
        this.catalog = pdfCatalog;
        this.document = pdfStream;
        this.target = xrefTable;
    }

    public void parseEntries() throws IOException {
        try {
            PdfArray widths = (PdfArray) this.document.get(PdfName.W);
            PdfArray index = (PdfArray) this.document.get(PdfName.INDEX);
            // Without Index, the whole table is one range that starts at object 0 and holds Size
            // entries.
            if (index == null) {
                index = new PdfArray();
                index.add(PdfInteger.ZERO);
                index.add(this.document.get(PdfName.SIZE));
            }
            Iterator ranges = index.iterator();
            long nextObjectNumber = 0;
            int remaining = 0;
            int typeWidth = widths.getInt(0);
            int secondWidth = widths.getInt(1);
            int thirdWidth = widths.getInt(2);
            int entrySize = typeWidth + secondWidth + thirdWidth;
            while (this.input.available() > 0) {
                // Takes the next (start, count) pair when the current range is used up, and skips
                // ranges with a count of zero. With Index [0 3 10 2], the entries go to objects 0,
                // 1, 2, 10 and 11.
                while (remaining <= 0 && ranges.hasNext()) {
                    nextObjectNumber = ((PdfInteger) ranges.next()).longValue();
                    remaining = ((PdfInteger) ranges.next()).intValue();
                }
                // Parsing stops once every range is used up, even if bytes remain in the stream.
                if (remaining <= 0) {
                    break;
                }
                byte[] entry = new byte[entrySize];
                int filled = 0;
                // read may return fewer bytes than requested, so it loops; at end of stream the
                // unread part of the entry stays zero.
                while (filled < entrySize) {
                    int n = this.input.read(entry, filled, entrySize - filled);
                    if (n < 0) {
                        break;
                    }
                    filled += n;
                }
                // Fields are big-endian unsigned. With W [1 2 1], the bytes 01 02 0A 00 give type
                // 1, offset 522 and generation 0.
                int type = 0;
                for (int j = 0; j < typeWidth; j++) {
                    type += (entry[j] & 255) << (((typeWidth - j) - 1) * 8);
                }
                Long objectNumber = Long.valueOf(nextObjectNumber);
                nextObjectNumber++;
                remaining--;
                if (type != 1) {
                    if (type == 2) {
                        int streamNumber = 0;
                        for (int j = 0; j < secondWidth; j++) {
                            streamNumber += (entry[typeWidth + j] & 255) << (((secondWidth - j) - 1) * 8);
                        }
                        // The key uses generation 0, and the stream number is stored negated, so
                        // stream 12 is stored as -12.
                        this.target.put(new ObjectKey(objectNumber.longValue(), 0), -streamNumber);
                    }
                } else {
                    int offset = 0;
                    for (int j = 0; j < secondWidth; j++) {
                        offset += (entry[typeWidth + j] & 255) << (((secondWidth - j) - 1) * 8);
                    }
                    int generation = 0;
                    for (int j = 0; j < thirdWidth; j++) {
                        generation += (entry[typeWidth + secondWidth + j] & 255) << (((thirdWidth - j) - 1) * 8);
                    }
                    this.target.put(new ObjectKey(objectNumber.longValue(), generation), offset);
                }
            }
        } finally {
            this.input.close();
        }
    }
}
