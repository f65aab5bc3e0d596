package unnamed;

/**
 * A matrix as the solvers and decompositions see it: its shape, its cells, a copy and a reshape.
 */
public interface ReshapeMatrix {
    int getRows();

    int getColumns();

    double getAt(int row, int column);

    void setAt(int row, int column, double value);

    ReshapeMatrix copy();

    /** Gives the matrix rows × columns, keeping the old values in place when keepData is set. */
    void reshape(int rows, int columns, boolean keepData);
}
