/*
 * Holds a PDF integer as a long; intValue narrows by a plain cast, so values outside int range
 * wrap.
 */
package unnamed;

/** An integer PDF number. */
public class PdfInteger extends CosBase {
    public static final PdfInteger ZERO = new PdfInteger(0);

    public final long value;

    public PdfInteger(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }
}
