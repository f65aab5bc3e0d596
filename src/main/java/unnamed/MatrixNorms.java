/*
 * Computes matrix norms, either from singular values or from the scaled sum of squared elements,
 * chosen by StatusChecks.isActive.
 */
package unnamed;

public abstract class MatrixNorms {


    public static double decomposedSum(DenseMatrix matA) {
        Decomposition svd = SvdFactory.create(matA.data, matA.size, false, false, true);
        if (!svd.decompose(matA))
            throw new RuntimeException("Decomposition failed");
        double[] singularValues = svd.getSingularValues();
        // The result comes from maxInRange over every singular value, from index 0 to the array
        // length.
        return MathUtils.maxInRange(singularValues, 0, singularValues.length);
    }

    public static double norm(DenseMatrix A) {
        if (StatusChecks.isActive(A)) {
            return euclideanNorm(A);
        } else {
            return decomposedSum(A);
        }
    }

    public static double euclideanNorm(BaseRule matrix) {
        // values are scaled before squaring to avoid overflow
        double scale = MatrixOps.norm(matrix);
        if (scale == 0.0) {
            return 0.0;
        } else {
            int n = matrix.size();
            double ssq = 0.0;
            for (int i = 0; i < n; i++) {
                // Example: elements 3 and 4 with scale 4 give 0.5625 + 1 = 1.5625, whose root 1.25
                // times 4 is 5.
                double v = matrix.get(i) / scale;
                ssq += v * v;
            }
            return scale * (double) Math.sqrt(ssq);
        }
    }

}
