/*
 * Projects points through one Model built from the two coefficient arrays. applyInverse evaluates
 * the model on (x, y) and swaps its two outputs; applyForward swaps its inputs and has the model
 * solve iteratively. Both write into the caller's res array and return that same array.
 */
package unnamed;

public class InverseCurveFunction extends MapProjection {
	
	public final Model solver;
	
	public InverseCurveFunction(Datum datum, double[][] cxo, double[][] cyo) {
		super(datum);
		solver = new Model(2, cxo, cyo, true);
	}

	@Override public boolean isReady() {
		return false;
	}

	@Override
	public double[] applyForward(double px, double py, double[] res) {
		double[] inv_tmp = new double[] { py, px };
		
		// iterative solve with tolerance 0.01 and at most 1000 iterations
		solver.solve(inv_tmp, res, 0.01d, 1000);
		
		return res;
	}

	@Override
	public double[] applyInverse(double x, double y, double[] res) {
		double[] inv_tmp = new double[] { x, y };
		
		solver.evaluate(inv_tmp, res);
		
		double tmp = res[0];
		res[0] = res[1];
		res[1] = tmp;
		
		return res;
	}
	
}
