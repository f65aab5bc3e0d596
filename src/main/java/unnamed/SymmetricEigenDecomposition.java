/*
 * Bidiagonalizes a tall matrix in two stages: a pivoted factorization from workspace reduces it to
 * a small minDimension-by-cols matrix, which the fallback bidiagonalizer then reduces. factorize
 * must run first, because its fields feed extractBidiagonal and the vector methods. Left vectors
 * are rebuilt by multiplying the workspace's Q with the fallback's result, while right vectors
 * come straight from the fallback.
 */
package unnamed;

public class SymmetricEigenDecomposition implements Bidiagonalizer {
    // 预处理分解
    public ValueProvider workspace = SvdFactory.create(500, 100);
    public Bidiagonalizer fallback = new BasicBidiagonalizer();
    public int rows, cols;
    public int minDimension;
    public DenseMatrix matrix = new DenseMatrix(1, 1);  // 预处理后再做双对角化的矩阵
    @Override
    public AbstractMatrix solve(AbstractMatrix B, boolean modifyInput, boolean compact) {
        return computeSolution((DenseMatrix) B,  modifyInput,  compact);
    }

    @Override
    public void extractBidiagonal(double[] diag, double[] off) {
        // Fills diag with cols diagonal entries and off with the cols - 1 entries just above them.
        diag[0] = matrix.getAt(0);
        for (int i = 1; i < cols; i++) {
            diag[i] = matrix.getUnsafe(i, i);
            off[i - 1] = matrix.getUnsafe(i - 1, i);
        }
    }

    @Override
    public AbstractMatrix solveWithFallback(AbstractMatrix B, boolean modifyInput, boolean compact) {
        return delegateSolve((DenseMatrix) B,  modifyInput,  compact);
    }

    @Override
    public boolean decompose(ReshapeMatrix a) {
        return factorize((DenseMatrix) a);
    }

    /**
     * 先进行预处理分解，再对得到的较小矩阵进行双对角化。
     *
     * @param orig 要分解的矩阵。
     * @return 如果成功则返回 true。
     */
    public boolean factorize(DenseMatrix orig) {
        // Tolerance scales with the largest absolute entry, so a matrix whose biggest entry is
        // 1000 gets 1000 * EPSILON.
        workspace.setTolerance(MatrixOps.elementMaxAbs(orig) * MathUtils.EPSILON);
        if (!workspace.decompose(orig))
            return false;

        rows = orig.numRows;
        cols = orig.numCols;
        minDimension = Math.min(rows, cols);

        matrix.reshape(minDimension, cols, false);

        workspace.getR(matrix, true);
        // The product goes into a separate matrix B and is then copied back into matrix.
        DenseMatrix B = new DenseMatrix(minDimension, cols);
        DenseMatrix pivot = workspace.getPivotMatrix(null);
        MatrixOps.multiplyTransB(matrix, pivot, B);
        matrix.setTo(B);

        // The fallback bidiagonalizes the small matrix instead of the original.
        return fallback.decompose(matrix);
    }

    /**
     * 组合预处理分解与双对角化的结果计算输出矩阵。
     *
     * @param B 可选的输出矩阵。
     * @param modifyInput 为真时对结果转置。
     * @param compact 指定使用矩阵的紧凑形式。
     * @return 结果矩阵。
     */
    public DenseMatrix computeSolution(DenseMatrix B, boolean modifyInput, boolean compact) {
        DenseMatrix Y = BasicBidiagonalizer.prepareOutput(B, false, compact, rows, cols, minDimension);

        if (compact) {
            DenseMatrix Z = (DenseMatrix) workspace.getQ(null, true);
            DenseMatrix Y3 = (DenseMatrix) fallback.solve(null, false, true);
            // In compact form, Q times the fallback's compact left vectors fills Y.
            MatrixOps.multiply(Z,Y3,Y);
        } else {
            DenseMatrix Z = (DenseMatrix) workspace.getQ(Y, false);
            DenseMatrix Y2 = (DenseMatrix) fallback.solve(null, false, true);

            // 只对前 minDimension 列相乘，再写回原位置
            DenseMatrix Z_sub = MatrixOps.extract(Z,0,Z.numRows,0,minDimension);
            DenseMatrix Y2_sub = new DenseMatrix(Z_sub.numRows,Y2.numCols);
            MatrixOps.multiply(Z_sub,Y2,Y2_sub);
            MatrixOps.insert(Y2_sub,Z,0,0);
        }

        if( modifyInput ) {
            MatrixOps.transposeInPlace(Y);
        }
        return Y;
    }

    /**
     * 直接委托给双对角化分解。
     *
     * @param B 可选的输出矩阵。
     * @param modifyInput 是否转置结果。
     * @param compact 指定使用矩阵的紧凑形式。
     * @return 结果矩阵。
     */

    public DenseMatrix delegateSolve(DenseMatrix B, boolean modifyInput, boolean compact) {
        // Right vectors need no Q factor, so the fallback's result is returned directly.
        return (DenseMatrix) fallback.solveWithFallback(B,modifyInput,compact);
    }
}
