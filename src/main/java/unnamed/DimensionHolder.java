package unnamed;

public abstract class DimensionHolder implements Clipper {

    public Matrix2 dimensions;
    public int width;
    public int height;

    /**
     * width and height are copied now; later changes to dimensions aren't reflected.
     */
    public void setDimensions(final Matrix2 dimensions) {
        this.dimensions = dimensions;
        this.width = dimensions.width;
        this.height = dimensions.height;
    }
}
