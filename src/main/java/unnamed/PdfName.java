/*
 * Interns PDF names in one shared concurrent map, so each distinct name text maps to a single
 * PdfName and callers can compare names with ==, as PdfCatalog and PdfParser do for Type, Page and
 * ObjStm.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A PDF name (/Type, /Page ...). Names are interned, so equal names are the same object. */
public final class PdfName extends CosBase {
    /**
     * NAMES must stay above the constants below: static initializers run in text order, and each
     * of() call needs the map already created.
     */
    public static final Map<String, PdfName> NAMES = new ConcurrentHashMap<>();

    public static final PdfName BBox = of("BBox");
    public static final PdfName Subtype = of("Subtype");
    public static final PdfName TYPE = of("Type");
    public static final PdfName ROOT = of("Root");
    public static final PdfName CATALOG = of("Catalog");
    public static final PdfName RESOURCES = of("Resources");
    public static final PdfName PAGES = of("Pages");
    public static final PdfName PAGE = of("Page");
    public static final PdfName KIDS = of("Kids");
    public static final PdfName PARENT = of("Parent");
    public static final PdfName MEDIA_BOX = of("MediaBox");
    public static final PdfName CROP_BOX = of("CropBox");
    public static final PdfName LENGTH = of("Length");
    public static final PdfName FILTER = of("Filter");
    public static final PdfName FLATE_DECODE = of("FlateDecode");
    public static final PdfName OBJ_STM = of("ObjStm");
    public static final PdfName N = of("N");
    public static final PdfName FIRST = of("First");
    public static final PdfName F = of("F");
    public static final PdfName DECODE_PARMS = of("DecodeParms");
    public static final PdfName DP = of("DP");
    public static final PdfName PREDICTOR = of("Predictor");
    public static final PdfName EARLY_CHANGE = of("EarlyChange");
    public static final PdfName COLORS = of("Colors");
    public static final PdfName BITS_PER_COMPONENT = of("BitsPerComponent");
    public static final PdfName COLUMNS = of("Columns");

    public final String name;

    /**
     * Private, so of() is the only way to make a name, which keeps one object per text.
     */
    private PdfName(String name) {
        this.name = name;
    }

    public static PdfName of(String name) {
        // computeIfAbsent creates at most one entry per text even under concurrent calls; #
        // escapes are expected to be decoded before this, as PdfParser does.
        return NAMES.computeIfAbsent(name, PdfName::new);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "/" + name;
    }
}
