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

    public double getValue(int row, int col) {
        return data[row * stride + col];
    }

    public void setValue(int row, int col, double value) {
        data[row * stride + col] = value;
    }
}
