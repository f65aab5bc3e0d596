package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the topology graph of a geometry: adds its edges and nodes, labelled with
 * their topological locations, and computes its self-intersections.
 */
public class GeometryGraphBuilder extends OverlayCollection {

    public Map edgeByGeometry = new HashMap();
    public IntCondition boundaryRule = null;
    public boolean isSimple = true;
    public boolean hasTooFewPoints = false;
    public PlanarPoint invalidPoint = null;

    public final NodeIndex nodeMap = new NodeIndex();

    public int argIndex;      // the index of the Geometry
    public GeometryBase inputGeometry;

    public GeometryGraphBuilder(int ind0, GeometryBase g0) {
        this(ind0, g0, IntCondition.DEFAULT);
    }

    public GeometryGraphBuilder(int ind0, GeometryBase g0, IntCondition boundaryRule) {

        this.argIndex = ind0;
        this.inputGeometry = g0;
        this.boundaryRule = boundaryRule;

        // A null geometry leaves the graph empty.
        if (g0 != null)
            addGeometry(g0);
    }

    public static int toInt(IntCondition condition, int ele) {

        // This maps the rule's verdict to 1 when it holds and 0 otherwise.
        return condition.test(ele) ? 1 : 0;
    }

    public final void addGeometry(GeometryBase g) {

        if (g.isEmpty()) return;

        // multi-polygons do not use the boundary determination rule
        if (g instanceof MultiPolygonShape)
            isSimple = false;

        if (g instanceof PolygonShape) {
            // Dispatch is by the first matching type in this order; any other type throws with its
            // class name.
            addPolygon((PolygonShape) g);
        } else if (g instanceof PolyLine) {
            addLineString((PolyLine) g);
        } else if (g instanceof SplinePolynomial) {
            addPoint((SplinePolynomial) g);
        } else if (g instanceof CompositeSplineInterpolator) {
            addCollection((CompositeSplineInterpolator) g);
        } else if (g instanceof MultiLineShape) {
            addCollection((MultiLineShape) g);
        } else if (g instanceof MultiPolygonShape) {
            addCollection((MultiPolygonShape) g);
        } else if (g instanceof CompositeInterpolatorBase) {
            addCollection((CompositeInterpolatorBase) g);
        } else {
            throw new UnsupportedOperationException(g.getClass().getName());
        }
    }

    public final void addCollection(CompositeInterpolatorBase gc) {
        for (int i = 0; i < gc.getCount(); i++) {
            GeometryBase g = gc.getItem(i);
            addGeometry(g);
        }
    }

    /**
     * Add a lineal geometry.
     */
    public final void addLineString(PolyLine line) {

        // Repeated points are removed first, so A, A, B becomes A, B.
        PlanarPoint[] coord = ArrayDedup.removeRepeated(line.getCoordinates());

        // a line with fewer than two distinct points is invalid
        if (coord.length < 2) {
            hasTooFewPoints = true;
            invalidPoint = coord[0];
            return;
        }

        // add the edge for the line
        PolyEdge e = new PolyEdge(coord, new TopoLabel(this.argIndex, 0));
        edgeByGeometry.put(line, e);
        addEdge(e);

        GeometryAssert.check(coord.length >= 2, "found LineString with single point");
        // Both endpoints go through the boundary rule. For a closed line the same node is inserted
        // twice, and the second insertion tests the rule with 2 instead of 1.
        insertPointLocation(this.argIndex, coord[0]);
        insertPointLocation(this.argIndex, coord[coord.length - 1]);
    }

    /**
     * Add a single point as a node.
     *
     * @param gc
     */
    public final void addPoint(SplinePolynomial gc) {
        PlanarPoint coord = gc.getCoordinate();
        insertPointEdge(this.argIndex, coord, 0);
    }

    /**
     * Add a Polygon geometry.
     */
    public final void addPolygon(PolygonShape poly) {
        // The shell gets 2 on its left and 0 on its right for a clockwise ring; holes get the
        // reverse.
        addLinearRing((ClosedRing) poly.getShell(), 2, 0);

        for (int i = 0; i < poly.getHoleCount(); i++) {
            addLinearRing((ClosedRing) poly.getHole(i), 0, 2);
        }
    }

    public final void addLinearRing(ClosedRing p, int cwLeft, int cwRight) {

        if (p.isEmpty()) return;

        PlanarPoint[] ptDedup = ArrayDedup.removeRepeated(p.getCoordinates());

        // A valid ring needs at least 4 points after deduplication, since its first point is
        // repeated at the end.
        if (ptDedup.length < 4) {
            this.hasTooFewPoints = true;
            invalidPoint = ptDedup[0];
            return;
        }

        // fix counter-clockwise rings
        if (RingOrientation.isCounterClockwise(ptDedup)) {
            int temp = cwLeft;
            cwLeft = cwRight;
            cwRight = temp;
        }
        PolyEdge e = new PolyEdge(ptDedup, new TopoLabel(this.argIndex, 1, cwLeft, cwRight));
        edgeByGeometry.put(p, e);
        addEdge(e);

        // Add the start point as a node
        insertPointEdge(this.argIndex, ptDedup[0], 1);
    }

    public final void processEdges(int argIndex) {
        for (PolyEdge e : (List<PolyEdge>) items) {
            int eLoc = e.getLabel().getLocation(argIndex);
            for (Iterator eit = e.builder.iterator(); eit.hasNext(); ) {
                EdgeCrossing ei = (EdgeCrossing) eit.next();
                // Every intersection on an edge becomes a node carrying that edge's location for
                // this geometry.
                insertCoordinate(argIndex, ei.coord, eLoc);
            }
        }
    }

    public final void insertCoordinate(int argIndex, PlanarPoint coord, int location) {

        if (isBoundaryNode(argIndex, coord)) return;

        // With isSimple false, set for multi-polygons, location 1 is stored directly instead of
        // going through the rule.
        if (location == 1 && this.isSimple) {
            // boundary points follow the boundary determination rule
            insertPointLocation(argIndex, coord);
        } else {
            insertPointEdge(argIndex, coord, location);
        }
    }

    /**
     * Add a point which is known to be on the boundary
     *
     * @param argIndex
     * @param coord
     */
    public final void insertPointLocation(int argIndex, PlanarPoint coord) {
        final TopoLabel lbl = nodes.addNode(coord).getLabel();
        // The count is 2 if the node is already at location 1, else 1; the rule's verdict on it
        // becomes the node's location.
        int npoint0 = (lbl.getPositionLocation(argIndex, 0) == 1 ? 2 : 1);
        int newLoc = toInt(boundaryRule, npoint0);
        lbl.setLocation(argIndex, newLoc);
    }

    /**
     * Add a point with the given location.
     *
     * @param argIndex
     * @param coord
     * @param location
     */
    public final void insertPointEdge(int argIndex, PlanarPoint coord, int location) {
        ElementBase pe = nodes.addNode(coord);
        final TopoLabel lbl = pe.getLabel();
        // A new node gets a fresh label; an existing label only has this geometry's location
        // updated.
        if (lbl == null) {
            pe.label = new TopoLabel(argIndex, location);
        } else {
            lbl.setLocation(argIndex, location);
        }
    }

    /**
     * Computes the self-intersections of the edges of this graph.
     *
     * @return the intersection result
     */
    public StopSignal buildGraph(IntersectorBase li, boolean includeProper) {
        return computeGraph(li, includeProper, false);
    }

    public StopSignal computeGraph(IntersectorBase li, boolean includeProper, boolean relate) {

        StopSignal segInt = new StopSignal(li, true, false);
        // Stopping at a proper intersection is enabled only in relate mode; buildGraph never
        // enables it.
        segInt.setStopOnProper(relate);

        EdgeSetIntersector intersector = createIntersector();
        // rings and areas only need all segments checked when asked for
        boolean notRing = !(inputGeometry instanceof ClosedRing
                || inputGeometry instanceof PolygonShape
                || inputGeometry instanceof MultiPolygonShape);
        // Lines and points always check all intersections; rings and areas do so only when
        // includeProper is set.
        boolean includeProper2 = (includeProper || notRing);
        intersector.computeIntersections(items, segInt, includeProper2);

        // This runs after the intersection pass, so every crossing recorded on the edges becomes a
        // node.
        processEdges(argIndex);

        return segInt;
    }


    public final EdgeSetIntersector createIntersector() {
        return new ChainIntersector();
    }
}
