package unnamed;

/**
 * The Resources dictionary of a catalog or page (fonts, images, ...); the dictionary is null when
 * there is none.
 */
public class PdfResources {
    public final PdfDictionary dictionary;

    public PdfResources(PdfDictionary dictionary) {
        this.dictionary = dictionary;
    }
}
