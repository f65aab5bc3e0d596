package unnamed;

/** A PDF number written with a decimal point (integers are PdfInteger). */
public abstract class PdfNumber extends CosBase {

    public abstract double getValue();

    public float floatValue() {
        return (float) getValue();
    }

    /** The value with any fraction dropped. */
    public int intValue() {
        return (int) getValue();
    }
}
