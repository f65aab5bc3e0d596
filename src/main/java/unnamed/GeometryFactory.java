/*
 * Creates geometry objects that all share this factory's CentreListener, SRID and
 * coordinate-sequence factory. Every create method passes `this` into the new object's
 * constructor. buildGeometry inspects a list's runtime classes to choose between returning a
 * single geometry, a typed multi-geometry or a general collection. The static helpers copy
 * collections into typed arrays for those constructors.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class GeometryFactory  implements Serializable{

	public ShapeFactory coordinateSequenceFactory;

	public CentreListener precisionModel;

	public int SRID;

	/**
	 * Keeps the three shared settings that every geometry created here receives through `this`.
	 */
	public GeometryFactory(CentreListener precisionModel, int SRID, ShapeFactory coordinateSequenceFactory)
	{
		this.precisionModel = precisionModel;
		this.coordinateSequenceFactory = coordinateSequenceFactory;
		this.SRID = SRID;
	}

	public GeometryFactory(CentreListener precisionModel, int SRID) {
	    this(precisionModel, SRID, getDefaultCoordinateSequenceFactory());
	}

	/**
	 * The defaults are a new CentreListener, SRID 0 and the singleton from DefaultShapeFactory.
	 */
	public GeometryFactory() {
	    this(new CentreListener(), 0);
	}
	public static ShapeFactory getDefaultCoordinateSequenceFactory() {
	    return DefaultShapeFactory.getInstance();
	}

	public static Polygon[] toPolygonArray(Collection linearRingCollection) {
	    // The array is sized to the collection so toArray fills it in place. An element that is
	    // not a Polygon makes toArray throw ArrayStoreException.
	    Polygon[] polygonArray = new Polygon[linearRingCollection.size()];
	    return (Polygon[]) linearRingCollection.toArray(polygonArray);
	}
	public static GeometryBase[] toGeometryArray(Collection geometries) {
	    // Only this helper tolerates null and returns null for it; the other array helpers call
	    // size() on their argument.
	    if (geometries == null) {return null;}
	    GeometryBase[] geometryArray = new GeometryBase[geometries.size()];
	    return (GeometryBase[]) geometries.toArray(geometryArray);
	}

	public static SplinePolynomial[] toLineStringArray(Collection lineStrings) {
	    SplinePolynomial[] lineStringArray = new SplinePolynomial[lineStrings.size()];
	    return (SplinePolynomial[]) lineStrings.toArray(lineStringArray);
	}

	public static Point[] toPointArray(Collection points) {
	    Point[] pointArray = new Point[points.size()];
	    return (Point[]) points.toArray(pointArray);
	}
	
	public GeometryBase buildGeometry(Collection geomList)
	{
	    // The first element's exact runtime class is the reference. A subclass mixed with its base
	    // class counts as heterogeneous because classes are compared with !=.
	    Class geomClass = null;
	    boolean isHeterogeneous = false;
	    boolean hasGeometryCollection = false;
	    Iterator i = geomList.iterator();
	    while (i.hasNext()) {
	        GeometryBase geom = (GeometryBase) i.next();
	        Class partClass = geom.getClass();
	        if (geomClass == null) {
	            geomClass = partClass;
	        }
	        if (partClass != geomClass) {
	            isHeterogeneous = true;
	        }
	        if (geom instanceof CompositeInterpolatorBase) hasGeometryCollection = true;
	    }
	    // A null geomClass means the loop never ran, so an empty list gives an empty collection.
	    if (geomClass == null) {
	        return createEmptyGeometryCollection();
	    }
	    // Mixed classes, or any nested collection, force a general collection so nothing is
	    // flattened.
	    if (isHeterogeneous || hasGeometryCollection) {
	        return createGeometryCollection(toGeometryArray(geomList));
	    }

	    GeometryBase geom0 = (GeometryBase) geomList.iterator().next();
	    // A single element is returned unchanged. For example, three Points give a MultiPoint, and
	    // one Point gives that Point.
	    boolean isCollection = geomList.size() > 1;
	    if (isCollection) {
	        if (geom0 instanceof Polygon) {
	            return createMultiPolygon(toPolygonArray(geomList));
	        } else if (geom0 instanceof Point) {
	            return createMultiPoint(toPointArray(geomList));
	        } else if (geom0 instanceof SplinePolynomial) {
	            return createMultiLineString(toLineStringArray(geomList));
	        } else {
	            // An unhandled class is only logged, so control falls through and only the first
	            // element is returned.
	            GeometryAssert.log("Unhandled class: " + geom0.getClass().getName());
	        }
	    }
	    return geom0;
	}

	public CentreListener getPrecisionModel()
	{
		return precisionModel;
	}

	public int getSRID() {
	    return SRID;
	}

	public Point createPoint(Shape1 coordinates) {
		return new Point(coordinates, this);
	}

	public MultiPoint createMultiPoint(Point[] points) {
		return new MultiPoint(points, this);
	}

	public SplinePolynomial createLineString(Shape1 coordinates) {
		return new SplinePolynomial(coordinates, this);
	}

	public LinearRing createLinearRing(Shape1 coordinates) {
		return new LinearRing(coordinates, this);
	}

	public LinearRing createEmptyLinearRing() {
		return createLinearRing(getCoordinateSequenceFactory().create(new Vertex[0]));
	}

	public MultiPolygon createMultiPolygon(Polygon[] polygons) {
		return new MultiPolygon(polygons, this);
	}

	public Polygon createPolygon(LinearRing shell, LinearRing[] holes) {
	    return new Polygon(shell, holes, this);
	}

	public CompositeInterpolatorBase createGeometryCollection(GeometryBase[] geometries) {
		return new CompositeInterpolatorBase(geometries, this);
	}

	/**
	 * Passes a null array, which the collection constructor receives as its geometries.
	 */
	public CompositeInterpolatorBase createEmptyGeometryCollection() {
		return new CompositeInterpolatorBase(null, this);
	}

    public CompositeSplineInterpolator createMultiLineStringFromSequence(Shape1 coordinates) {
        // A null sequence gives an empty multi-line-string rather than null.
        if(coordinates==null){
            return createMultiLineString(new SplinePolynomial[0]);
        }
        //separate the coords
        final int l = coordinates.size();
        SplinePolynomial[] lineStrings = new SplinePolynomial[l];
        // Each coordinate becomes its own one-point line string with the source's dimension. For
        // example, a sequence of 3 coordinates yields 3 line strings of 1 point each.
        for (int i = 0; i < coordinates.size(); i++) {
            Shape1 v = getCoordinateSequenceFactory().createShape(1, coordinates.getDimension());
            CoordinateOps.copy(coordinates, i, v, 0, 1);
            SplinePolynomial ls = createLineString(v);
            lineStrings[i] = ls;
        }
        return createMultiLineString(lineStrings);
    }

	public CompositeSplineInterpolator createMultiLineString(SplinePolynomial[] sections) {
		return new CompositeSplineInterpolator(sections, this);
	}

	public ShapeFactory getCoordinateSequenceFactory() {
		return coordinateSequenceFactory;
	}
}
