package unnamed;

/** An abstract helper class for implementing linear equation solvers. */
public abstract class AbstractLinearSolver implements Solver {
	/** The data array backing the equation matrix */
	public double[] factor;
	/** The matrix dimensions */
	public int rows, cols;
	/** Row permutation applied to the right-hand side in {@link #solve(double[])} */
	public int[] pivots;
	/** Row order, reset to the identity for each new matrix */
	public int[] rowOrder;
	/** The largest dimension allocated so far */
	public int capacity = -1;
	/** Scaling factor, reset to 1 for each new matrix */
	public double scale;
	/** The solution vector */
	public double[] solution;
	/** The equation matrix */
	public DenseMatrix shape;

	public double[] getSolution() { return solution; }

	/**
	 * Works in place on b: it permutes b, forward-substitutes with the unit lower part stored
	 * row-major in factor, then back-substitutes.
	 */
	public void solve(double[] b) {
		// First permute the right-hand side b of the equation
        int k = 0;
		for(int r = 0; r < cols; r++) {
			double sum = b[pivots[r]];
			b[pivots[r]] = b[r];
			// k is one past the first nonzero entry, so the forward sum skips leading zeros; e.g.
			// (0,0,3,...) gives k=3.
			if(k != 0) {
				for(int i = k-1, ri = r*cols+i; i < r; i++, ri++) sum -= factor[ri] * b[i];
			}
			else if(sum != 0.0) k = r + 1;
			b[r] = sum;
		}

		LinearAlgebra.solveTriangular(factor, b, cols);
	}

	/**Prepares the solver for a particular matrix by copying it into the matrix returned by {@link
	 * #getShape()}, growing the buffers if needed.
	 * 
	 * @param A  The matrix that holds our linear equation
	 */
	public void setDimensions(DenseMatrix A) {
		// Buffers grow only when a dimension exceeds capacity; smaller matrices reuse them.
		if(A.width > capacity || A.height > capacity) allocate(A.width, A.height);
		rows = A.width;
		cols = A.height;
		shape.copyFrom(A);
		for(int r=0; r<rows; r++) rowOrder[r] = r;
		scale = 1.0;
	}

	public DenseMatrix getShape() { return shape; }

	/** The matrix is copied into the shape, so the input is never overwritten. */
	public boolean isInputModified() { return false; }

	/** (Re)allocates a solver for the given size
	 * 
	 * @param rows     The (initial) number of rows to allocate for
	 * @param columns  The (initial) number of columns to allocate for
	 */
	public void allocate(int rows, int columns) {
		shape = new DenseMatrix(rows, columns);
		factor = shape.data;
		capacity = Math.max(rows, columns);
		solution = new double[capacity];
		pivots = new int[capacity];
		rowOrder = new int[capacity];
	}

} /* end of class AbstractLinearSolver */
