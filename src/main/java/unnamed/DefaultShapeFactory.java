package unnamed;

import java.io.Serializable;

/**
 * A ShapeFactory which creates {@link SimpleShape} instances.
 */

@SuppressWarnings("serial")
public final class DefaultShapeFactory implements ShapeFactory, Serializable  {
	/**
	 * Shared stateless instance, also returned by getInstance.
	 */
	public static final DefaultShapeFactory INSTANCE =
			new DefaultShapeFactory();
	/**
	 * Returns the singleton DefaultShapeFactory
	 */
	public static DefaultShapeFactory getInstance() {
		return INSTANCE;
	}
	/**
	 * Creates a shape with the given number of points.
	 * <p>
	 * Dimensions above 3 are reduced to 3; dimensions below 2 use the
	 * default dimension of the shape.
	 * 
	 * @param numPoints the number of points the shape has to have.
	 * @param dim the dimension of the desired shape.
	 */
	@Override
	public Shape createShape(final int numPoints, int dim) {

		// createShape(4, 5) gives a four-point 3D shape, while createShape(4, 1) falls back to
		// SimpleShape's own default dimension.
		if (dim > 3) {
			dim = 3;
		}
		if (dim < 2) {
			return new SimpleShape(numPoints);
		}
		return new SimpleShape(numPoints, dim);
	}

	/**
	 * Creates a shape from the given PlanarPoint objects.
	 *
	 * @param points Point objects that form the points of the desired shape.
	 */
	@Override
	public Shape createShapeFromPoints(final PlanarPoint[] points) {
		return new SimpleShape(points);
	}
}
