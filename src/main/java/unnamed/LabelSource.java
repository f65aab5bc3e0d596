/*
 * Supplies labels by index, a single double value and an index array.
 */
package unnamed;

public interface LabelSource {
    String getLabel(int index);

    double getValue();

    int[] getIndices();
}
