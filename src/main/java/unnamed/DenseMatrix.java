package unnamed;

/**
 * A dense matrix of doubles stored row by row (a BaseRule grid whose stride is its column count):
 * width rows, height columns, cell (row, col) at data[row * height + col].
 */
public class DenseMatrix extends BaseRule implements ReshapeMatrix {

    public DenseMatrix(int rows, int columns) {
        super(rows, columns);
    }

    /** A copy of the given rows, which must all have the same length. */
    public DenseMatrix(double[][] rows) {
        super(rows.length, rows.length == 0 ? 0 : rows[0].length);
        for (int row = 0; row < width; row++) {
            System.arraycopy(rows[row], 0, data, row * height, height);
        }
    }

    @Override
    public int getRows() {
        return width;
    }

    @Override
    public int getColumns() {
        return height;
    }

    @Override
    public double getAt(int row, int column) {
        return data[row * height + column];
    }

    @Override
    public void setAt(int row, int column, double value) {
        data[row * height + column] = value;
    }

    /** The value at index i of the row-major array. */
    public double get(int i) {
        return data[i];
    }

    /** Number of cells. */
    public int size() {
        return width * height;
    }

    /** Copies the values row by row into the matrix; it keeps its shape. */
    public void set(double[] values) {
        System.arraycopy(values, 0, data, 0, width * height);
    }

    @Override
    public DenseMatrix copy() {
        DenseMatrix copy = new DenseMatrix(width, height);
        copy.copyFrom(this);
        return copy;
    }

    /** Takes other's shape and values. */
    public void copyFrom(DenseMatrix other) {
        reshape(other.width, other.height, false);
        System.arraycopy(other.data, 0, data, 0, other.width * other.height);
    }

    /** Reshapes without keeping the values. */
    public void reshape(int rows, int columns) {
        reshape(rows, columns, false);
    }
}
