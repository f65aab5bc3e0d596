/*
 * Computes a singular value decomposition of a dense matrix by reducing it to bidiagonal form and
 * then running an iterative solver on the diagonal and superdiagonal. computeDecomposition calls
 * prepare, which sizes buffers and picks a bidiagonalizer. It then calls bidiagonalizationFailed,
 * iterationsFailed, extractSingularValues and swapVectors in that order, and these steps share
 * state through the fields. Inputs wider than tall are transposed first, so U and V are swapped at
 * the end, and the getters copy or transpose the stored vectors.
 */
package unnamed;

/**
 * 奇异值分解（SVD）实现。
 */
public class SvdDecomposition implements Decomposition {

    // 用于执行迭代实现的类
    public SvdIterativeSolver iterativeSolver = new SvdIterativeSolver();

    /** 双对角化分解。 */
    public Bidiagonalizer bidiagonalizer;

    // 行数和列数
    public int rows, cols;

    /**
     * True when the input has more columns than rows, so the work matrix holds its transpose.
     */
    public boolean transposed;

    /**
     * hasLeft and hasRight say which vectors to compute for the work matrix; after a transpose
     * they take the requested V and U flags respectively.
     */
    public boolean hasLeft;
    public boolean hasRight;
    public boolean compactForm;

    public boolean computeU;
    public boolean computeV;

    /**
     * Row and column counts of the work matrix, which are the larger and smaller of the input's
     * two dimensions.
     */
    public int majorDimension, minorDimension;

    public DenseMatrix leftVectors;    // U 矩阵
    public DenseMatrix rightVectors;   // V 矩阵
    public DenseMatrix workMatrix = new DenseMatrix(1, 1);     // 临时可重用矩阵
    public boolean useQrPreprocessing;         // 是否使用预处理的双对角化
    public double[] singularValues;            //  奇异值
    public double[] diagonal = null;           // 来自双对角化的向量
    public double[] superDiagonal;    // 来自双对角化的向量
    public int singularCount;            // 奇异值的数量

    /**
     * @param compactForm 是否以紧凑形式计算 U 和 V。
     *
     * @param computeU    是否必须计算 U 矩阵。
     *
     * @param computeV    是否必须计算 V 矩阵。
     *
     * @param useQrPreprocessing    如果为真，并且行数足够多，则使用预处理
     */
    public SvdDecomposition( boolean compactForm , boolean computeU , boolean computeV ,
                             boolean useQrPreprocessing ) {
        this.compactForm = compactForm;
        this.computeU = computeU;
        this.computeV = computeV;
        this.useQrPreprocessing = useQrPreprocessing;
    }

    @Override
    public boolean isInPlace() {
        // The input is copied into workMatrix before it is decomposed, so it stays unchanged.
        return false;
    }

    /**
     * 返回奇异值。
     *
     * @return 奇异值数组。
     */
    @Override
    public double[] getSingularValues() {
        return singularValues;
    }

    @Override
    public ReshapeMatrix getRightVectors( ReshapeMatrix id , boolean transpose ) {
        // Because of the cast, only DenseMatrix arguments are accepted here.
        return getRightVectorsInto((DenseMatrix)id,transpose);
    }

    @Override
    public ReshapeMatrix getLeftVectors( ReshapeMatrix id , boolean transpose ) {
        return getLeftVectorsInto((DenseMatrix)id,transpose);
    }
    @Override
    public boolean decompose(ReshapeMatrix a) {
        return computeDecomposition((DenseMatrix) a);
    }
    /**
     * 执行矩阵 A 的奇异值分解。
     *
     * @param a 需要分解的矩阵，[rows,cols]。
     *
     * @return 返回一个布尔值，指示 SVD 算法是否已完成。
     */
    public boolean computeDecomposition(DenseMatrix a)
    {
        prepare(a);

        // 1. 将矩阵（或其转置）分解为双对角形式
        if( bidiagonalizationFailed(a) )
            return false;

        // 2. 分别计算 U、W、V
        if( iterationsFailed() )
            return false;    // 不收敛

        // 3. 提取奇异值并更新 U V
        extractSingularValues();
        // Must follow extraction, which flips signs in leftVectors while they are still in the
        // work matrix's orientation.
        swapVectors();

        return true;
    }

    /**
     * 将矩阵（若需要则先转置）复制到工作矩阵并进行双对角化。
     *
     * @return 分解失败时返回 true。
     */
    public final boolean bidiagonalizationFailed(DenseMatrix a) {
        // Transposing makes the work matrix at least as tall as it is wide.
        if( transposed ) {
            workMatrix.reshape(a.numCols, a.numRows, false);
            MatrixOps.transpose(a, workMatrix);
        } else {
            workMatrix.reshape(a.numRows, a.numCols, false);
            workMatrix.setTo(a);
        }
        // decompose reports success, so its result is negated to fit this method's failure sense.
        return !bidiagonalizer.decompose(workMatrix);
    }

    /**
     * 用双对角形式运行迭代算法，并按需计算 U、V。
     *
     * @return 迭代失败时返回 true。
     */
    public final boolean iterationsFailed() {
        // The iterative solver works on the major-by-minor bidiagonal held in diagonal and
        // superDiagonal.
        bidiagonalizer.extractBidiagonal(diagonal, superDiagonal);
        iterativeSolver.setMatrix(majorDimension, minorDimension, diagonal, superDiagonal);
        if( hasLeft ) {
            // leftVectors is passed in as the output matrix and replaced by the returned one.
            leftVectors = (DenseMatrix) bidiagonalizer.solve(leftVectors, true, compactForm);
        }
        if( hasRight ) {
            rightVectors = (DenseMatrix) bidiagonalizer.solveWithFallback(rightVectors, true, compactForm);
        }
        iterativeSolver.setFastValues(false);
        if( hasLeft ) {
            iterativeSolver.setLeftVectors(leftVectors);
        } else {
            iterativeSolver.setLeftVectors(null);
        }
        if( hasRight ) {
            iterativeSolver.setRightVectors(rightVectors);
        } else {
            iterativeSolver.setRightVectors(null);
        }
        // process returns false when the iteration doesn't converge, and that becomes a true
        // failure result.
        return !iterativeSolver.process();
    }

    /**
     * 返回 U 分解矩阵。
     *
     * @param U 一个可选的输出矩阵。如果为 null，将创建一个新的矩阵。
     * @param tranpose 为真时按内部存储的形式返回 U，否则返回其转置。
     * @return 一个包含 U 元素的矩阵
     */
    public DenseMatrix getLeftVectorsInto( DenseMatrix U , boolean tranpose ) {
        if( !computeU )
            throw new IllegalArgumentException("As requested U was not computed.");
        if( tranpose ) {
            if( U == null ) {
                // U then refers to the stored matrix itself, not a copy.
                U = leftVectors;
            } else {
                if( U.numRows != leftVectors.numRows || U.numCols != leftVectors.numCols)
                    throw new IllegalArgumentException("Unexpected shape of U");
                U.setTo(leftVectors);
            }
        } else {
            if( U == null ) {
                // A new output gets the stored matrix's row and column counts swapped.
                U = new DenseMatrix(leftVectors.numCols, leftVectors.numRows);
            } else {
                if( U.numRows != leftVectors.numCols || U.numCols != leftVectors.numRows)
                    throw new IllegalArgumentException("Unexpected shape of U");
            }
            MatrixOps.transpose(leftVectors,U);
        }
        return U;
    }

    /**
     * 返回 V 分解矩阵。
     * @param V  一个可选的输出矩阵。如果为 null，将创建一个新的矩阵。
     * @param transpose 为真时按内部存储的形式返回 V，否则返回其转置。
     * @return 一个包含 V 元素的矩阵
     */
    public DenseMatrix getRightVectorsInto(DenseMatrix V, boolean transpose) {
        if( !computeV )
            throw new IllegalArgumentException("As requested V was not computed.");
        if( transpose ) {
            if( V == null ) {
                V = rightVectors;
            } else {
                if( V.numRows != rightVectors.numRows || V.numCols != rightVectors.numCols)
                    throw new IllegalArgumentException("Unexpected shape of V");
                V.setTo(rightVectors);
            }
        } else {
            if( V == null ) {
                V = new DenseMatrix(rightVectors.numCols, rightVectors.numRows);
            } else {
                if( V.numRows != rightVectors.numCols || V.numCols != rightVectors.numRows)
                    throw new IllegalArgumentException("Unexpected shape of V");
            }
            MatrixOps.transpose(rightVectors, V);
        }

        return V;
    }

    /**
     * 从迭代算法中提取奇异值。
     */
    public final void extractSingularValues()
    {
        singularCount = iterativeSolver.getNumberOfSingularValues();
        singularValues = iterativeSolver.getSingularValues();

        for( int i = 0; i < singularCount; i++ ) {
            double s = iterativeSolver.getSingularValue(i);
            // A negative value is stored as its absolute value and row i of leftVectors is
            // negated, so their product is unchanged; for example, s = -2.5 stores 2.5 and flips
            // every entry in that row.
            if( s < 0 ) {
                singularValues[i] =  0.0 - s;
                if( hasLeft ) {
                    // 改变 U 对应行的符号，使其与取绝对值后的奇异值一致
                    int width = this.leftVectors.numCols;
                    int start = i*width;
                    int end = start + width;
                    for (int j = start; j < end; j++) {
                        BaseRule U = this.leftVectors;
                        U.setAt(j, 0.0 - U.getAt(j));
                    }
                }
            } else {
                singularValues[i] = s;
            }
        }
    }

    /**
     * 根据输入矩阵的形状准备类的实例。
     */
    public final void prepare(DenseMatrix A)
    {
        // Example: a 3x5 input is transposed with major 5 and minor 3, hasLeft takes computeV, and
        // the work arrays hold 3 diagonal and 2 superdiagonal values.
        transposed = (A.numCols > A.numRows);
        if (transposed) {
            hasLeft = computeV;
            hasRight = computeU;
            majorDimension = A.numCols;
            minorDimension = A.numRows;
        } else {
            hasLeft = computeU;
            hasRight = computeV;
            majorDimension = A.numRows;
            minorDimension = A.numCols;
        }

        rows = A.numRows;
        cols = A.numCols;

        // 必要时重新分配工作数组
        if (diagonal == null || diagonal.length < minorDimension) {
            diagonal = new double[minorDimension];
            superDiagonal = new double[minorDimension - 1];
        }

        // 仅在行数远多于列数且不需要左向量时使用预处理
        if (useQrPreprocessing && A.numRows > A.numCols * 2 && !hasLeft) {
            // 如果类型不对则重新创建
            if (bidiagonalizer == null || !(bidiagonalizer instanceof SymmetricEigenDecomposition))
                bidiagonalizer = new SymmetricEigenDecomposition();
        } else {
            // An existing bidiagonalizer is kept if it is already of the needed class, otherwise
            // it is replaced.
            if (bidiagonalizer == null || !(bidiagonalizer instanceof BasicBidiagonalizer))
                bidiagonalizer = new BasicBidiagonalizer();
        }
    }

    /**
     * 根据需要交换 U 和 V 矩阵。
     */
    public final void swapVectors() {
        // The work matrix's left vectors belong to the transposed input, so they are A's right
        // vectors and the other way round.
        if (transposed) {
            DenseMatrix X = rightVectors;
            rightVectors = leftVectors;
            leftVectors = X;
        }
    }
}
