/*
 * Holds a width-by-height grid of doubles in one flat array that is laid out in square tiles of
 * tileSize, and get and set both reach it through getIndex. reshape and copyFrom change the
 * dimensions but allocate a new array only when the current one is too small. copy builds a matrix
 * with the same size and tile size and fills it through copyFrom.
 */
package unnamed;

public class DoubleMatrix extends BaseRule {
    public int tileSize;

    public DoubleMatrix(int width, int height) {
        // Uses the tile size from MatrixDefaults.
        this(width, height, MatrixDefaults.blockWidth);
    }

    public DoubleMatrix(int width, int height, int tileSize) {
        this.data = new double[width * height];
        this.tileSize = tileSize;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getNumCols() {
        return height;
    }

    @Override
    public int getNumRows() {
        return width;
    }

    @Override
    public int getNumElements() {
        return this.width * this.height;
    }

    @Override
    public double get(int x, int y) {
        return this.data[getIndex(x, y)];
    }

    @Override
    public void set(int x, int y, double value) {
        this.data[getIndex(x, y)] = value;
    }

    @Override
    public DoubleMatrix copy() {
        DoubleMatrix copy = new DoubleMatrix(this.width, this.height, this.tileSize);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void reshape(int newWidth, int newHeight, boolean keepData) {
        int newLength = newWidth * newHeight;
        double[] arr = this.data;
        // When the new size fits, the existing array is kept and only the dimensions change.
        if (newLength <= arr.length) {
            this.width = newWidth;
            this.height = newHeight;
        } else {
            double[] newArr = new double[newLength];
            if (keepData) {
                // The copy length is still the old width times height, because width and height
                // are reassigned only after this line.
                System.arraycopy(arr, 0, newArr, 0, getNumElements());
            }
            this.width = newWidth;
            this.height = newHeight;
            this.data = newArr;
        }
    }

    // Data is stored tile by tile; edge tiles may be smaller than tileSize.
    public int getIndex(int col, int row) {
        // Example with width and height 5, tileSize 2, col 3, row 4: tileCol is 1, tileRow is 2,
        // tileWidth is min(3, 2) = 2 and tileHeight is min(1, 2) = 1, so the index is 1*2*5 +
        // 2*2*2 + 1*1 + 0 = 19.
        int tileCol = (col / this.tileSize);
        int tileRow = (row / this.tileSize);
        int tileWidth = Math.min(width - tileCol * this.tileSize, this.tileSize);
        int tileHeight = Math.min(height - tileRow * this.tileSize, this.tileSize);
        // The first term skips whole strips of tileSize columns, each height rows tall. The second
        // skips the tiles above this one in the strip. Inside a tile, cells run column by column
        // with a stride of tileHeight, which is smaller in the last tile row.
        return tileCol * this.tileSize * this.height + tileRow * tileWidth * this.tileSize +
                tileHeight * (col % this.tileSize) + row % this.tileSize;
    }

    public void copyFrom(DoubleMatrix other) {
        // The tile size is taken over as well, so the copied array is read with the same layout it
        // was written in.
        this.tileSize = other.tileSize;
        this.width = other.width;
        this.height = other.height;
        int totalSize = this.width * this.height;
        // An array that is already large enough is reused, even if it is longer than needed.
        if (this.data.length < totalSize) {
            this.data = new double[totalSize];
        }
        System.arraycopy(other.data, 0, this.data, 0, totalSize);
    }
}
