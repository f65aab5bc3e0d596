package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The document catalog: the trailer's Root and the page tree under it. */
public class PdfCatalog {
    public final PdfParser parser;
    public List<PdfDictionary> pages;

    public PdfCatalog(PdfParser parser) {
        this.parser = parser;
    }

    /** Collects the leaf pages of the page tree once; later calls do nothing. */
    public void load() {
        if (pages != null) return;
        pages = new ArrayList<>();
        CosBase root = getRoot().getObject();
        if (root instanceof PdfDictionary) collectPages(((PdfDictionary) root).getItem(PdfName.PAGES), 0);
    }

    public void collectPages(CosBase node, int depth) {
        if (!(node instanceof PdfDictionary) || depth > 64) return;
        PdfDictionary dict = (PdfDictionary) node;
        CosBase kids = dict.getItem(PdfName.KIDS);
        if (kids instanceof PdfArray) {
            for (int i = 0; i < ((PdfArray) kids).size(); i++) collectPages(((PdfArray) kids).getItem(i), depth + 1);
        } else if (dict.getItem(PdfName.TYPE) == PdfName.PAGE || depth > 0) {
            pages.add(dict);
        }
    }

    /** The Root entry of the trailer, as a reference (its object is null when there is none). */
    public CosObject getRoot() {
        CosBase root = parser.trailer == null ? null : parser.trailer.items.get(PdfName.ROOT);
        return root instanceof CosObject ? (CosObject) root : new CosObject(root);
    }
}
