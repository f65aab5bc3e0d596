/*
 * Least-squares solver built on QrDecomposition. solve decomposes the system and caches the
 * solution vector, the covariance rows and an extracted triangular matrix. computeSolution reuses
 * that cache for each column of B: it combines the column with every cached row through
 * LinearAlgebraUtil.multiplyTransposed, solves the triangular system, and writes the result into
 * X. solve must succeed before computeSolution, since the cached arrays come from it. Buffers are
 * reshaped on each call rather than reallocated.
 */
package unnamed;

public class DenseLeastSquares extends DimensionHolder {
	
	public QrDecomposition solver;
	public double solution[];
	public double covariance[][];
	public DenseMatrix workMatrix;
	public DenseMatrix rhsBuffer;
	public DenseMatrix scratch;
	
	public int capacityRows;
	public int capacityCols;
	
	public DenseLeastSquares() {
		 rhsBuffer = new DenseMatrix(1, 1);
		 scratch = new DenseMatrix(1, 1);
	     // -1 makes the first solve call ensureCapacity.
	     capacityRows = -1;
	     capacityCols = -1;
	     workMatrix = new DenseMatrix(1, 1);
		 solver = new QrDecomposition();
	}
	
	
	@Override
	public boolean accept(ReshapeMatrix element) {
		return solve((DenseMatrix)element);
	}
	
	@Override
	public void apply(ReshapeMatrix source, ReshapeMatrix destination) {
		computeSolution((DenseMatrix)source, (DenseMatrix)destination);
	}
	
	
	@Override
	public boolean isReady() {
		// Reports not ready, whatever the state.
		return false;
	}

	@Override
	public boolean isIterative() {
		return false;
	}
	

	public boolean solve(DenseMatrix system) {
		// system.width serves as the row count and system.height as the column count throughout.
		int requiredRows = system.width;
	    if (requiredRows > capacityRows || system.height > capacityCols) {
			ensureCapacity(requiredRows, system.height);
		}
		// For example, a system with width 5 and height 3 reshapes workMatrix to 3x3 and both
		// vectors to 5x1.
		workMatrix.reshape(system.height, system.height);
		rhsBuffer.reshape(requiredRows, 1);
		scratch.reshape(requiredRows, 1);
		
		setDimensions(system);
		
		// On failure, the solution and covariance from an earlier solve stay cached.
		if (!solver.decompose(system)) {
		    return false;
		} 
		
		solution = solver.getSolution();
		covariance = solver.getCovariance();
		solver.extractInto(workMatrix, true);
		return true;
	}
	
	public void ensureCapacity(int rows, int columns) {
		// Records the sizes only; the buffers are resized by the reshape calls in solve.
		capacityRows = rows;
		capacityCols = columns;
	}
	
	/**
	 * X must have height rows and B width rows, both with equal column counts. Data is row-major,
	 * so B element (r, c) sits at r*B.height + c.
	 */
	public void computeSolution(DenseMatrix B, DenseMatrix X) {
		if (X.width != height) {
			throw new IllegalArgumentException("Unexpected dimensions for X: X rows = "+X.width+" expected = "+height);
		}
		if (B.width != width || B.height != X.height) {
			throw new IllegalArgumentException("Unexpected dimensions for B");
		}
		// Each column of B is treated as an independent right-hand side.
		int numCols = B.height;
		for (int col = 0; col < numCols; col++) {
			for (int row = 0; row < width; row++) {
				// Data is row-major with numCols entries per row, so this copies column col into
				// rhsBuffer.
				rhsBuffer.data[row] = B.data[row * numCols + col];
			}
			for (int row = 0; row < height; row++) {
				double[] XRow = covariance[row];
				// The diagonal entry is set to 1 for the multiply and restored afterward, so
				// covariance is unchanged on exit.
				double dv = XRow[row];
				XRow[row] = 1;
				LinearAlgebraUtil.multiplyTransposed(
						rhsBuffer, 
						XRow, 
						solution[row], 
						0, 
						row, 
						width, 
						scratch.data);
				XRow[row] = dv;
			}
			LinearAlgebra.solveTriangular(workMatrix.data, rhsBuffer.data, height);
			for (int row = 0; row < height; row++) {
				// Copies the solved column back into column col of X.
				X.data[row * X.height + col] = rhsBuffer.data[row];
			}
		}
	}
	
}
