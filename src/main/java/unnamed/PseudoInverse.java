/*
 * Computes the pseudo-inverse of a dense matrix by SVD. From A = U S V^T it forms A+ = V S+ U^T,
 * where S+ inverts singular values at or above a tolerance and zeroes the rest. computeInverse
 * stores A+ in result, and multiply applies it to later inputs, so invert must succeed first.
 */
package unnamed;

public class PseudoInverse implements Clipper {
   public DenseMatrix result;
   public Decomposition svd;
   public double tolerance;

   public PseudoInverse() {
      this(100, 100);
   }

   public PseudoInverse(int maxRows, int maxCols) {
      // The tolerance starts at MathUtils.EPSILON and is relative to the largest singular value.
      this.tolerance = MathUtils.EPSILON;
      this.result = new DenseMatrix(1, 1);
      this.svd = SvdFactory.create(maxRows, maxCols, true, true, true);
   }

   @Override
   public boolean invert(ReshapeMatrix input) {
      return this.computeInverse((DenseMatrix)input);
   }

   @Override
   public boolean isReady() {
      return this.svd.isReady();
   }

   @Override
   public void multiply(ReshapeMatrix input, ReshapeMatrix output) {
      this.multiplyInto((DenseMatrix)input, (DenseMatrix)output);
   }

   public boolean computeInverse(DenseMatrix matrix) {
      // An m×n input has an n×m pseudo-inverse, so result is reshaped first without keeping its
      // old data.
      this.result.reshape(matrix.cols, matrix.rows, false);
      // A failed decomposition returns false, leaving result reshaped but not filled.
      if (!this.svd.decompose(matrix)) {
         return false;
      } else {
         DenseMatrix uTransposed = (DenseMatrix) this.svd.getU(null, true);
         DenseMatrix v = (DenseMatrix) this.svd.getV(null, false);
         double[] singularValues = this.svd.getSingularValues();
         double tol = this.tolerance;
         int rows = matrix.rows;
         int cols = matrix.cols;
         int count = Math.min(rows, cols);
         double threshold = 0.0D;

         int index;
         // This loop finds the largest singular value.
         for(index = 0; index < count; ++index) {
            double value = singularValues[index];
            if (value > threshold) {
               threshold = value;
            }
         }

         // singular values below this limit are treated as zero
         threshold *= tol * (double)Math.max(cols, rows);

         // The cut-off is the largest value times tolerance times the larger dimension; for
         // example, largest 10 in a 3×4 matrix gives 40 times the tolerance.
         for(int i = 0; i < count; ++i) {
            double value = singularValues[i];
            if (value < threshold) {
               singularValues[i] = 0.0D;
            } else {
               singularValues[i] = 1.0D / value;
            }
         }

         int row = 0;

         // Scaling column col of V by the col-th inverted singular value forms V·S+ in place.
         for(int rowCount = v.rows; row < rowCount; ++row) {
            index = v.cols * row;
            int col = 0;

            for(int colCount = v.cols; col < colCount; ++col) {
               double[] data = v.data;
               data[index] *= singularValues[col];
               ++index;
            }
         }

         // Multiplying V·S+ by U^T yields the pseudo-inverse.
         MatrixOps.multiply(v, uTransposed, this.result);
         return true;
      }
   }

   @Override
   public boolean isIterative() {
      // The inverse comes from one direct decomposition, not from iteration.
      return false;
   }

   public void multiplyInto(DenseMatrix input, DenseMatrix output) {
      // Computes output = A+ · input, which for a vector b gives the least-squares solution of A x
      // = b.
      MatrixOps.multiply(this.result, input, output);
   }
}
