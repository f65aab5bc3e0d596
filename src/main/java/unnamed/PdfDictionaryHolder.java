/*
 * Holds a PDF dictionary together with its document, either a fresh catalog linked into the
 * trailer or an existing dictionary passed in.
 */
package unnamed;

public class PdfDictionaryHolder {
    public final PdfDocument document;

    public final PdfDictionary dictionary;

    public PdfDictionaryHolder(PdfDocument document) {
        this.document=document;
        this.dictionary= new PdfDictionary();
        this.dictionary.setItem(PdfName.TYPE, PdfName.CATALOG);
        // The new catalog becomes the ROOT entry of the parser's trailer.
        document.getCatalog().parser.trailer.setItem(PdfName.ROOT, dictionary);
    }

    public PdfDictionaryHolder(PdfDocument document, PdfDictionary resources) {
        this.document=document;
        this.dictionary= resources;
    }

    public PdfResources getResources(){
        // The cast throws ClassCastException if the RESOURCES entry is present but not a
        // dictionary.
        return new PdfResources((PdfDictionary) dictionary.getItem(PdfName.RESOURCES));
    }
}
