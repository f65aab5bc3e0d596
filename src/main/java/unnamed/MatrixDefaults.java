package unnamed;

/** Defaults shared by the matrix classes: the side of the square tiles a DoubleMatrix is stored in. */
public final class MatrixDefaults {
    public static int blockWidth = 60;

    private MatrixDefaults() {
    }
}
