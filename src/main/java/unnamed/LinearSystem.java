package unnamed;

/**
 * A QR decomposition with column pivoting: besides the pivots and rank of ValueProvider it shows
 * the decomposed matrix by columns (R on and above the diagonal, the reflectors below) and each
 * reflector's gamma.
 */
public interface LinearSystem extends ValueProvider {
    double[][] getMatrix();

    double[] getWeights();
}
