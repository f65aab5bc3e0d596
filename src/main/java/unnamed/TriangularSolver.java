/*
 * Solves triangular systems in place: each method overwrites x, which holds nrhs right-hand sides,
 * with the solution. Matrix rows start every xStride entries from matrixOffset; most methods read
 * x row-major with nrhs columns, while solveLowerContiguous reads each right-hand side as a block
 * of n values. Lower forms run rows top-down and upper forms bottom-up, so each row uses only
 * already-solved entries.
 */
package unnamed;

/**
 * Forward and back substitution on triangular matrices stored in flat arrays.
 */
public abstract class TriangularSolver {

	public static void solveLower(double[] matrix, double[] x, int n, int nrhs, int xStride, int matrixOffset, int xOffset) {
		for (int col = 0; col < nrhs; ++col) {
			for (int row = 0; row < n; row++) {
				int xIndex = xOffset + row * nrhs + col;
				double sum = x[xIndex];
				for (int k = 0; k < row; k++) {
					sum -= matrix[matrixOffset + row * xStride + k] * x[xOffset + k * nrhs + col];
				}
				// The diagonal must be non-zero, as a zero yields Infinity or NaN, not an
				// exception. Example n=2, L=[[2,0],[1,4]], b=[4,6]: x0=4/2=2, x1=(6-1*2)/4=1.
				x[xIndex] = sum / matrix[matrixOffset + row * xStride + row];
			}
		}
	}

	public static void solveLowerContiguous(double[] matrix, double[] x, int n, int nrhs, int xStride, int matrixOffset, int xOffset) {
		for (int col = 0; col < nrhs; ++col) {
			for (int row = 0; row < n; row++) {
				// xIndex restarts at this column's block and then advances alongside m over the
				// solved entries before row.
				int xIndex = xOffset + col * n;
				int rowIdx = xIndex + row;
				double sum = x[rowIdx];
				int mStart = matrixOffset + row * xStride;
				int mEnd = mStart + row;

				for (int m = mStart; m != mEnd; ++m) {
					sum -= matrix[m] * x[xIndex++];
				}
				// mEnd points at the diagonal element of this row
				x[rowIdx] = sum / matrix[mEnd];
			}
		}
	}

	public static void solveUpperTransposed(double[] matrix, double[] x, int n, int nrhs, int xStride, int matrixOffset, int xOffset) {
		for (int col = 0; col < nrhs; ++col) {
			for (int row = n - 1; row >= 0; --row) {
				int xIndex = xOffset + row * nrhs + col;
				double sum = x[xIndex];
				for (int k = row + 1; k < n; k++) {
					// Reads element (k,row), so the stored lower triangle acts as its transpose.
					sum -= matrix[matrixOffset + k * xStride + row] * x[xOffset + k * nrhs + col];
				}
				x[xIndex] = sum / matrix[matrixOffset + row * xStride + row];
			}
		}
	}

	public static void solveLowerTransposed(double[] matrix, double[] x, int n, int nrhs, int xStride, int matrixOffset, int xOffset) {
		for (int col = 0; col < nrhs; ++col) {
			for (int row = 0; row < n; ++row) {
				int xIndex = xOffset + row * nrhs + col;
				double sum = x[xIndex];
				for (int k = 0; k < row; k++) {
					// Same transposed read, run forward, so the stored upper triangle acts as a
					// lower one.
					sum -= matrix[matrixOffset + k * xStride + row] * x[xOffset + k * nrhs + col];
				}
				x[xIndex] = sum / matrix[matrixOffset + row * xStride + row];
			}
		}
	}

	public static void solveUpper(double[] matrix, double[] x, int n, int nrhs, int xStride, int matrixOffset, int xOffset) {
		for (int col = 0; col < nrhs; ++col) {
			for (int row = n - 1; row >= 0; --row) {
				int xIndex = xOffset + row * nrhs + col;
				double sum = x[xIndex];
				for (int k = row + 1; k < n; k++) {
					sum -= matrix[matrixOffset + row * xStride + k] * x[xOffset + k * nrhs + col];
				}
				x[xIndex] = sum / matrix[matrixOffset + row * xStride + row];
			}
		}
	}
}
