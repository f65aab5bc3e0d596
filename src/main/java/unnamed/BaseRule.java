package unnamed;

/**
 * A grid of doubles stored row by row in one array: width rows of height columns, element
 * (row, col) at row * stride + col (the stride is the row length).
 */
public class BaseRule {
    public double[] data;
    public int width;
    public int height;
    public int stride;

    public BaseRule(int width, int height) {
        this.width = width;
        this.height = height;
        this.stride = height;
        this.data = new double[width * height];
    }

    /** For subclasses that set the array and the dimensions themselves. */
    public BaseRule() {
    }

    public int getNumRows() {
        return width;
    }

    public int getNumCols() {
        return height;
    }

    public int getNumElements() {
        return width * height;
    }

    public double get(int row, int col) {
        return getValue(row, col);
    }

    public void set(int row, int col, double value) {
        setValue(row, col, value);
    }

    /** A grid of the same shape holding a copy of the values. */
    public BaseRule copy() {
        BaseRule copy = new BaseRule(width, height);
        for (int row = 0; row < width; row++) {
            System.arraycopy(data, row * stride, copy.data, row * height, height);
        }
        return copy;
    }

    /**
     * Gives the grid rows × columns; the array is kept when it is large enough, else replaced
     * (with the old values copied first when keepData is set). The stride becomes the new row length.
     */
    public void reshape(int rows, int columns, boolean keepData) {
        if (data.length < rows * columns) {
            double[] newData = new double[rows * columns];
            if (keepData) {
                System.arraycopy(data, 0, newData, 0, data.length);
            }
            data = newData;
        }
        width = rows;
        height = columns;
        stride = columns;
    }

    public double getValue(int row, int col) {
        return data[row * stride + col];
    }

    public void setValue(int row, int col, double value) {
        data[row * stride + col] = value;
    }
}
