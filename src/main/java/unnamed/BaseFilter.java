package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/** A PDF stream filter: decodes the stream's bytes; params is the stream's dictionary, index the filter's place in its /Filter list. */
public abstract class BaseFilter {

    public abstract ConfigHolder decode(InputStream input, OutputStream output, PdfDictionary params, int index);

    /** The /DecodeParms (or /DP) dictionary of the index-th filter of the stream, or an empty one. */
    public static PdfDictionary getDecodeParams(PdfDictionary dictionary, int index) {
        CosBase filter = dictionary.getItem(PdfName.FILTER);
        if (filter == null) filter = dictionary.getItem(PdfName.F);
        CosBase params = dictionary.getItem(PdfName.DECODE_PARMS);
        if (params == null) params = dictionary.getItem(PdfName.DP);
        if (filter instanceof PdfName && params instanceof PdfDictionary) {
            return (PdfDictionary) params;
        }
        if (filter instanceof PdfArray && params instanceof PdfArray) {
            PdfArray array = (PdfArray) params;
            if (index < array.size() && array.getItem(index) instanceof PdfDictionary) {
                return (PdfDictionary) array.getItem(index);
            }
        }
        return new PdfDictionary();
    }
}
