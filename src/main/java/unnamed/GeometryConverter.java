/*
 * Rebuilds a geometry tree with the source geometry's own factory, dispatching on the concrete
 * subtype in convert and recursing into collections. Every coordinate sequence passes through
 * resolveCoords, which by default copies it, and subclasses can override that hook or any per-type
 * method. convert sets source and factory on each call, so recursive calls for children overwrite
 * them. The skipEmpty, geometryCoords and mergeSmall flags decide which children are kept, how a
 * collection is assembled and whether short rings stay rings.
 */
package unnamed;

import java.util.ArrayList;

public abstract class GeometryConverter {
    public GeometryBase source;
    public GeometryFactory factory = null;
    public boolean skipEmpty = true;
    public boolean geometryCoords = true;
    public boolean keepEmpty = false;
    public boolean mergeSmall = false;

    public final Shape copyCoords(Shape d) {
        return d.copy();
    }

    public final Shape createSequence(PlanarPoint[] points) {
        return this.factory.getCoordinateSequenceFactory().create(points);
    }

    /**
     * The first matching instanceof wins, so this order decides the handler for a class that
     * matches more than one check.
     */
    public final GeometryBase convert(GeometryBase geometry) {
        // Child conversions started from convertMultiPoint reassign these fields as well.
        this.source = geometry;
        this.factory = geometry.getFactory();
        if (geometry instanceof SplinePolynomial) {
            return convertLineString((SplinePolynomial) geometry, null);
        }
        if (geometry instanceof CompositeSplineInterpolator) {
            return convertMultiLineString((CompositeSplineInterpolator) geometry, null);
        }
        if (geometry instanceof RingShape) {
            return convertLinearRing((RingShape) geometry, null);
        }
        if (geometry instanceof PointShape) {
            return convertPoint((PointShape) geometry, null);
        }
        if (geometry instanceof PointCollection) {
            return convertMultiPolygon((PointCollection) geometry, null);
        }
        if (geometry instanceof PolygonShape) {
            return convertPolygon((PolygonShape) geometry, null);
        }
        if (geometry instanceof PolygonCollection) {
            return convertGeometryCollection((PolygonCollection) geometry, null);
        }
        if (geometry instanceof CompositeInterpolatorBase) {
            return convertMultiPoint((CompositeInterpolatorBase) geometry, null);
        }
        // Any other subtype is rejected rather than passed through.
        throw new IllegalArgumentException("Unknown Geometry subtype: " + geometry.getClass().getName());
    }

    /**
     * Hook for subclasses; the default ignores the geometry and only copies the sequence.
     */
    public Shape resolveCoords(Shape d, GeometryBase geometry) {
        return copyCoords(d);
    }

    public GeometryBase convertMultiPoint(CompositeInterpolatorBase collection, GeometryBase parent) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < collection.getCount(); i++) {
            // Children go back through convert, so nested collections of any handled type recurse.
            GeometryBase convert = convert(collection.getChild(i));
            // With skipEmpty true, a child is kept only when isValidState() is false; with it
            // false, every non-null child is kept.
            if (convert != null && (!this.skipEmpty || !convert.isValidState())) {
                arrayList.add(convert);
            }
        }
        // With geometryCoords true the result is always a geometry collection; otherwise
        // buildGeometry chooses the result type.
        return this.geometryCoords ? this.factory.createGeometryCollection(GeometryFactory.toGeometryArray(arrayList)) : this.factory.buildGeometry(arrayList);
    }

    public GeometryBase convertPoint(PointShape point, GeometryBase parent) {
        return this.factory.createPoint(resolveCoords(point.getCoordinates(), point));
    }

    public GeometryBase convertLinearRing(RingShape ring, GeometryBase parent) {
        Shape resolveCoords = resolveCoords(ring.getCoordinates(), ring);
        // A null sequence from resolveCoords still produces a ring, built from null.
        if (resolveCoords == null) {
            return this.factory.createLinearRing(null);
        }
        // Empty sequences stay rings; for example, 3 coordinates give a line string, while 0 or 5 give a
        // ring.
        int size = resolveCoords.size();
        // a ring with fewer than four coordinates becomes a line string unless mergeSmall is set
        return (size <= 0 || size >= 4 || this.mergeSmall) ? this.factory.createLinearRing(resolveCoords) : this.factory.createLineString(resolveCoords);
    }

    public GeometryBase convertMultiPolygon(PointCollection collection, GeometryBase parent) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < collection.getCount(); i++) {
            // Each child is cast to PointShape, so any other child type throws ClassCastException;
            // isValidState filtering applies here whatever skipEmpty is.
            GeometryBase convertPoint = convertPoint((PointShape) collection.getChild(i), collection);
            if (convertPoint != null && !convertPoint.isValidState()) {
                arrayList.add(convertPoint);
            }
        }
        return this.factory.buildGeometry(arrayList);
    }

    public GeometryBase convertMultiLineString(CompositeSplineInterpolator collection, GeometryBase parent) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < collection.getCount(); i++) {
            // As with points, each child must be a SplinePolynomial and is kept only when
            // isValidState() is false.
            GeometryBase convertLineString = convertLineString((SplinePolynomial) collection.getChild(i), collection);
            if (convertLineString != null && !convertLineString.isValidState()) {
                arrayList.add(convertLineString);
            }
        }
        return this.factory.buildGeometry(arrayList);
    }

    public GeometryBase convertGeometryCollection(PolygonCollection collection, GeometryBase parent) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < collection.getCount(); i++) {
            // Each child must be a PolygonShape; polygons whose isValidState() is true are
            // dropped.
            GeometryBase convertPolygon = convertPolygon((PolygonShape) collection.getChild(i), collection);
            if (convertPolygon != null && !convertPolygon.isValidState()) {
                arrayList.add(convertPolygon);
            }
        }
        return this.factory.buildGeometry(arrayList);
    }

    public GeometryBase convertLineString(SplinePolynomial line, GeometryBase parent) {
        return this.factory.createLineString(resolveCoords(line.getCoordinates(), line));
    }

    public GeometryBase convertPolygon(PolygonShape polygon, GeometryBase parent) {
        // Stays true only while the shell and every kept hole come back as rings.
        boolean z = true;
        GeometryBase convertLinearRing = convertLinearRing((RingShape) polygon.getShell(), polygon);
        // The shell disqualifies the polygon when it is null, not a ring, or isValidState() is
        // true.
        if (convertLinearRing == null || !(convertLinearRing instanceof RingShape) || convertLinearRing.isValidState()) {
            z = false;
        }
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < polygon.getHoleCount(); i++) {
            GeometryBase convertLinearRing2 = convertLinearRing((RingShape) polygon.getHole(i), polygon);
            if (convertLinearRing2 != null && !convertLinearRing2.isValidState()) {
                // A hole converted to a line string is still kept, but it stops a polygon being
                // built.
                z &= convertLinearRing2 instanceof RingShape;
                arrayList.add(convertLinearRing2);
            }
        }
        if (z) {
            return this.factory.createPolygon((RingShape) convertLinearRing, (RingShape[]) arrayList.toArray(new RingShape[0]));
        }
        // Fallback: the shell, if non-null, and the kept holes are merged by buildGeometry; for
        // example, a 3-coordinate shell with mergeSmall false becomes a line string, so no polygon
        // is formed.
        ArrayList arrayList2 = new ArrayList();
        if (convertLinearRing != null) {
            arrayList2.add(convertLinearRing);
        }
        arrayList2.addAll(arrayList);
        return this.factory.buildGeometry(arrayList2);
    }
}
