package unnamed;

public class GeometryGraphNode extends ElementBase {

	public Point2 source;
	
	public GeometryGraphNode(Point2 domain, TransformMatrix matrix) {
		source = domain;
		// The range runs from 0 to -1, so it starts empty.
		range = new IndexRange(0, -1);
	}
	
	public Point2 getSource() {
		return source;
	}

}
