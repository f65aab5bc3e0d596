/*
 * Contract for an Adjustable that transforms a DenseMatrix and exposes its indices.
 */
package unnamed;

public interface ValueProvider extends Adjustable {
    DenseMatrix transform(DenseMatrix matrix);

    void setValue(double value);

    int getCount();

    int[] getIndices();
}
