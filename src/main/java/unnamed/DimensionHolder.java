/*
 * Holds a matrix and copies its width and height into plain fields whenever the matrix is set.
 */
package unnamed;

public abstract class DimensionHolder implements Clipper {

    public DenseMatrix dimensions;
    public int width;
    public int height;

    public void setDimensions(final DenseMatrix dimensions) {
        this.dimensions = dimensions;
        this.width = dimensions.width;
        this.height = dimensions.height;
    }
}
