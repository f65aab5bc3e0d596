/*
 * Graph node that keeps the point it was built from and starts with an empty index range, 0 to -1.
 */
package unnamed;

public class GeometryGraphNode extends ElementBase {

	public PlanarPoint source;
	
	public GeometryGraphNode(PlanarPoint domain, TransformMatrix matrix) {
		source = domain;
		range = new IndexRange(0, -1);
	}
	
	public PlanarPoint getSource() {
		return source;
	}

}
