package unnamed;

/**
 * Base of the PDF object model: dictionaries, arrays, names, strings, numbers and indirect
 * references (CosObject).
 */
public abstract class CosBase {

    /** The object itself, or what an indirect reference points at. */
    public static CosBase resolve(CosBase base) {
        return base instanceof CosObject ? ((CosObject) base).getObject() : base;
    }
}
