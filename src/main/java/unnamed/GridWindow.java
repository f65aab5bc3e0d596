/*
 * Gives a view onto a BaseRule grid shifted by (originX, originY): getValue and setValue add the
 * origin to the coordinates before delegating, so (0,0) in the window is (originX, originY) in the
 * grid.
 */
package unnamed;

public class GridWindow {
    public BaseRule grid;
    public int originX;
    public int originY;
    public int width;
    public int height;

    public GridWindow() {
    }

    public GridWindow(BaseRule grid) {
        initFromGrid(grid);
    }

    public GridWindow(BaseRule grid, int originX, int width, int originY, int height) {
        this.initWithBounds(grid, originX, width, originY, height);
    }

    /**
     * The origin is left unchanged, which is zero on a new instance.
     */
    public void initFromGrid(BaseRule grid) {
        this.grid = grid;
        this.width = grid.width;
        this.height = grid.height;
    }

    public void initWithBounds(BaseRule grid, int originX, int width, int originY, int height) {
        this.grid = grid;
        this.originX=originX;
        this.originY=originY;
        this.width=width;
        this.height=height;
    }

    public double getValue(int x, int y) {
        return this.grid.getValue(x + originX, y + originY);
    }

    /**
     * Width minus originX, e.g. width 10 and originX 2 give 8.
     */
    public int getWidth() {
        return width - originX;
    }

    public int getHeight() {
        return height - originY;
    }

    public void setValue(int x, int y, double val) {
        this.grid.setValue(x + originX, y + originY, val);
    }
}
