/*
 * Decomposes a matrix through model and keeps the pieces computeSolution needs: solve records the
 * rank and extracts the leading rank-by-rank block of the adjusted result, and for symmetric
 * rank-deficient input also builds workMatrix. computeSolution must follow a successful solve,
 * since it reads rank, height and workMatrix set there, and all matrix fields are scratch buffers
 * reshaped on every call.
 */
package unnamed;

public abstract class RegressionSolver extends DimensionHolder {

	public ValueProvider model;

	public boolean symmetric;
	public int rank;
	public DenseMatrix normalMatrix = new DenseMatrix(1, 1);
	public DenseMatrix rhsVector = new DenseMatrix(1, 1);
	public DenseMatrix solutionVector = new DenseMatrix(1, 1);
	public DenseMatrix residual = new DenseMatrix(1, 1);
	public Clipper regularizer;
	public DenseMatrix workMatrix;


	public RegressionSolver(ValueProvider svd, boolean symmetric) {
		this.regularizer = LinearSolverFactory.createSolver(1, 1);
		this.workMatrix = new DenseMatrix(1, 1);
		this.model = svd;
		this.symmetric = symmetric;
		// wrap solvers that modify their input so the caller's matrix stays intact
		if (this.regularizer.isReady()) {
			this.regularizer = new CopyingFilter(this.regularizer);
		}

	}

	@Override
	public boolean accept(ReshapeMatrix element) {
		return solve((DenseMatrix) element);
	}


	public boolean solve(DenseMatrix jacobianMatrix) {
		setDimensions(jacobianMatrix);
		// The tolerance scales with the matrix, e.g. a largest absolute entry of 200 gives 200 *
		// MathUtils.EPSILON.
		double epsilon = MatrixOps.maxAbs(jacobianMatrix) * MathUtils.EPSILON;
		this.model.setValue(epsilon);
		if (!this.model.decompose(jacobianMatrix)) {
			// On failure, rank and the buffers keep their values from the previous call.
			return false;
		}
		this.rank = this.model.getCount();
		this.rhsVector.reshape(this.width, this.height);
		this.model.adjustAll(this.rhsVector, false);

		solutionVector.reshape(this.rank, this.rank);
		MatrixOps.extract(rhsVector, 0, this.rank, 0, this.rank, solutionVector, 0, 0);

		// With height 5 and rank 3, the 3x2 block right of the leading block is solved against it,
		// reshaped to 5x2 keeping its data, and rows 3 and 4 are overwritten with a negated 2x2
		// identity.
		if (this.symmetric && this.rank < this.height) {
			this.workMatrix.reshape(this.rank, this.height - this.rank);
			MatrixOps.extract(rhsVector, 0, this.rank, this.rank, this.height, workMatrix, 0, 0);
			LinearAlgebra.solveTriangular(solutionVector.data, 0, solutionVector.height, this.solutionVector.height, workMatrix.data, 0, workMatrix.height, this.workMatrix.height);
			workMatrix.reshape(this.height, this.workMatrix.height, true);
			for (int row = 0; row < this.height - this.rank; ++row) {
				for (int col = 0; col < this.height - this.rank; ++col) {
					if (row == col) {
						this.workMatrix.set(this.rank + row, col, -1.0D);
					} else {
						this.workMatrix.set(this.rank + row, col, (double) 0.0F);
					}
				}
			}
		}
		return true;
	}


	/**
	 * temp reuses normalMatrix as a (height - rank) by 1 buffer; the result is written into
	 * solution as solution minus workMatrix times temp.
	 */
	public void computeSolution(DenseMatrix solution) {
		DenseMatrix temp = this.normalMatrix;
		if (!this.regularizer.accept(this.workMatrix)) {
			throw new RuntimeException("This should never happen.  Is input NaN?");
		}

		temp.reshape(this.height - this.rank, 1);
		this.regularizer.apply(solution, temp);
		MatrixOps.multAdd(-1.0D, this.workMatrix, temp, solution);
	}

}
