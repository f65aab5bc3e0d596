/*
 * Receives path steps: moves, straight lines, quadratic and cubic curves, and a reset.
 */
package unnamed;

public interface CanvasMatrix {
	
	public void moveTo(float x, float y);
	public void lineTo(float x, float y);
	
	public void cubicTo(float x, float y, float z);
	
	public void quadTo(float cx, float cy, float x, float y);
	
	public void reset();
}
