package unnamed;

/** A real PDF number such as 12.5. */
public class PdfReal extends PdfNumber {
    public final double value;

    public PdfReal(double value) {
        this.value = value;
    }

    @Override
    public double getValue() {
        return value;
    }
}
