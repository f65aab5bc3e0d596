/*
 * Multiplies an int by a fixed factor, rounding to nearest; 100 gives 115.
 */
package unnamed;

public abstract class ScaleKt {
	public static int scale(int $this$scale) {
		return (int) Math.round((double)$this$scale * 1.15077945);
	}
}
