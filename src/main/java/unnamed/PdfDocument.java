/*
 * Reads a whole PDF stream into memory, parses every object at once with PdfParser, and reaches
 * pages through the catalog, which collects the page tree on the first page count or page request.
 * PageRef wraps one leaf page dictionary as a PdfPage.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** A PDF file read into memory: its catalog and pages. */
public class PdfDocument implements Closeable {
    public final PdfCatalog catalog;

    /** One page of the document. */
    public static class PageRef {
        public final PdfPage page;

        public PageRef(PdfDictionary dictionary) {
            page = new PdfPage(dictionary);
        }

        public PdfPage getPdfPage() {
            return page;
        }
    }

    public PdfDocument(PdfCatalog catalog) {
        this.catalog = catalog;
    }

    /** Reads and closes the stream; null when it holds no PDF header. */
    public static PdfDocument open(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        byte[] bytes = out.toByteArray();
        PdfParser parser = new PdfParser(bytes);
        // A file whose %PDF- marker is absent or starts after byte 1024 yields null and is never
        // parsed.
        if (parser.indexOf("%PDF-", 0) < 0 || parser.indexOf("%PDF-", 0) > 1024) return null;
        parser.parse();
        return new PdfDocument(new PdfCatalog(parser));
    }

    public PdfCatalog getCatalog() {
        return catalog;
    }

    public int getPageCount() {
        catalog.load();
        return catalog.pages.size();
    }

    public PageRef getPage(int index) {
        catalog.load();
        return new PageRef(catalog.pages.get(index));
    }

    @Override
    public void close() {
        // Closing only empties the parser's object table; the input stream was already closed by
        // open.
        catalog.parser.objects.clear();
    }
}
