package unnamed;

/**
 * Computes how two segments p1-p2 and p3-p4 meet, storing the result in isProper and intPoints.
 */
public class SegmentIntersector
        extends IntersectorBase {
    /** Returns the endpoint lying nearest to the other segment. */
    public static PlanarPoint circumcentre(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3, PlanarPoint p4) {
        // Each endpoint is measured against the other segment. On ties the earlier candidate wins
        // (p1, then p2, p3, p4), because only a strictly smaller distance replaces it.
        double d1 = TriangleMetrics.distanceSq(p1, p3, p4);
        double d2 = TriangleMetrics.distanceSq(p2, p3, p4);
        PlanarPoint pMin = p1;
        if (d2 < d1) {
            d1 = d2;
            pMin = p2;
        }
        double d3 = TriangleMetrics.distanceSq(p3, p1, p2);
        if (d3 < d1) {
            d1 = d3;
            pMin = p3;
        }
        double d4 = TriangleMetrics.distanceSq(p4, p1, p2);
        if (d4 < d1) {
            d1 = d4;
            pMin = p4;
        }
        return pMin;
    }

    @Override
    public int computeIntersection(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3, PlanarPoint p4) {
        // Reset first so every early return of 0 leaves isProper false.
        isProper = false;
        // first try a fast test to see if the envelopes of the lines intersect
        if(!Envelope.boxesIntersect(p1, p2, p3, p4)) return 0;
        // for each endpoint, compute which side of the other segment it lies
        // if both endpoints lie on the same side of the other segment, the segments do not intersect
        int Pq1 = Orientation.index(p1, p2, p3);
        int Pq2 = Orientation.index(p1, p2, p4);
        // Both p3 and p4 are strictly on the same side of line p1-p2, so no contact is possible.
        if ((Pq1 > 0 && Pq2 > 0) || (Pq1 < 0 && Pq2 < 0)) {
            return 0;
        }
        int Pq3 = Orientation.index(p3, p4, p1);
        int Pq4 = Orientation.index(p3, p4, p2);
        if ((Pq3 > 0 && Pq4 > 0) || (Pq3 < 0 && Pq4 < 0)) {
            return 0;
        }
        // All four orientations being zero means the segments are collinear, which can give 0, 1
        // or 2 points.
        if(Pq1 == 0 && Pq2 == 0 && Pq3 == 0 && Pq4 == 0) {
            return collinearIntersection(p1, p2, p3, p4);
        }
        // check if the intersection is an endpoint.
        if(Pq1 == 0 || Pq2 == 0 || Pq3 == 0 || Pq4 == 0) {
            isProper = false;
            // An endpoint shared exactly is stored as the caller's own object, not a copy.
            if(p1.equalsPoint(p3) || p1.equalsPoint(p4)) {
                intPoints[0] = p1;
            } else if(p2.equalsPoint(p3) || p2.equalsPoint(p4)) {
                intPoints[0] = p2;
            }
            // now check to see if any endpoint lies on the interior of the other segment.
            else if(Pq1 == 0) {
                intPoints[0] = new PlanarPoint(p3);
            } else if(Pq2 == 0) {
                intPoints[0] = new PlanarPoint(p4);
            } else if(Pq3 == 0) {
                intPoints[0] = new PlanarPoint(p1);
            } else if(Pq4 == 0) {
                intPoints[0] = new PlanarPoint(p2);
            }
        }
        else {
            // Every orientation is non-zero and no pair is on the same side, so the segments cross
            // strictly inside both.
            isProper = true;
            intPoints[0] = intersectionPoint(p1, p2, p3, p4);
        }
        return 1;
    }

    /**
     * Returns 2 and the overlap ends when the segments overlap. Returns 1 when they only touch end
     * to end, and 0 when they are disjoint.
     */
    public final int collinearIntersection(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3, PlanarPoint p4) {
        boolean p1p2P3 = Envelope.isPointInSegmentBox(p1, p2, p3);
        boolean p1p2P4 = Envelope.isPointInSegmentBox(p1, p2, p4);
        boolean p3p4P1 = Envelope.isPointInSegmentBox(p3, p4, p1);
        boolean p3p4P2 = Envelope.isPointInSegmentBox(p3, p4, p2);
        // check if one segment lies within the other
        if(p1p2P3 && p1p2P4) {
            intPoints[0] = p3;
            intPoints[1] = p4;
            return 2;
        }
        if(p3p4P1 && p3p4P2) {
            intPoints[0] = p1;
            intPoints[1] = p2;
            return 2;
        }
        // check if segments partially overlap
        if(p1p2P3 && p3p4P1) {
            intPoints[0] = p3;
            intPoints[1] = p1;
            // check if collinear segments just touch at ends
            if(p3.equals(p1) && (!p1p2P4) && !p3p4P2) return 1;
            return 2;
        }
        if(p1p2P3 && p3p4P2) {
            intPoints[0] = p3;
            intPoints[1] = p2;
            // check if collinear segments just touch at ends
            if(p3.equals(p2) && !p1p2P4 && !p3p4P1) return 1;
            return 2;
        }
        if(p1p2P4 && p3p4P1) {
            intPoints[0] = p4;
            intPoints[1] = p1;
            // check if collinear segments just touch at ends
            if(p4.equals(p1) && !p1p2P3 && !p3p4P2) return 1;
            return 2;
        }
        if(p1p2P4 && p3p4P2) {
            intPoints[0] = p4;
            intPoints[1] = p2;
            // check if collinear segments just touch at ends
            if(p4.equals(p2) && !p1p2P3 && !p3p4P1) return 1;
            return 2;
        }
        return 0;
    }

    /**
     * This method computes the actual value of the intersection point.
     * If the computed point lies outside the segment envelopes, the
     * endpoint nearest to the other segment is used instead.
     */
    public final PlanarPoint intersectionPoint(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3, PlanarPoint p4) {
        PlanarPoint pMin = rawIntersection(p1, p2, p3, p4);
        // The envelope test reads the segments held in lines, not these arguments.
        if(!isWithinEnvelope(pMin)) {
            // fall back to the nearest endpoint
            pMin =  new PlanarPoint(circumcentre(p1, p2, p3, p4));
        }
        // The listener sees every computed point, including the fallback.
        if(listener != null) listener.onCentre(pMin);
        return pMin;
    }

    /**
     * Computes the intersection point of two lines.
     * maintain precision by reducing the magnitude of the
     * coordinates
     * @param p1 line 1 first point
     * @param p2 line 1 second point
     * @param p3 line 2 first point
     * @param p4 line 2 second point
     * @return the point of intersection
     */
    public final PlanarPoint rawIntersection(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3, PlanarPoint p4) {
        // Copies, because translateToOrigin shifts the points in place and the caller's points
        // must stay unchanged.
        PlanarPoint np1 = new PlanarPoint(p1);
        PlanarPoint np2 = new PlanarPoint(p2);
        PlanarPoint np3 = new PlanarPoint(p3);
        PlanarPoint np4 = new PlanarPoint(p4);
        PlanarPoint centroid = new PlanarPoint();

        // Example: for (0,0)-(4,4) and (0,4)-(4,0) the centre is (2,2). The lines are intersected
        // at (-2,-2)-(2,2) and (-2,2)-(2,-2), giving (0,0), and adding the centre back gives
        // (2,2).
        translateToOrigin(np1, np2, np3, np4, centroid);

        PlanarPoint intersection = safeIntersection(np1, np2, np3, np4);

        // Undoes the shift. This also applies when safeIntersection fell back to a translated
        // endpoint.
        intersection.x += centroid.x;
        intersection.y += centroid.y;
        return intersection;
    }

    public final boolean isWithinEnvelope(PlanarPoint intersection) {
        Envelope env0 = new Envelope(lines[0][0], lines[0][1]);
        Envelope env1 = new Envelope(lines[1][0], lines[1][1]);
        return env0.containsCoord(intersection) && env1.containsCoord(intersection);
    }

    /**
     * Translates the points so that the centre of the intersection of both
     * segment envelopes becomes the origin; that centre is stored in centroid.
     */
    public final void translateToOrigin(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3, PlanarPoint p4, PlanarPoint centroid) {

        double minx0 = p1.x < p2.x ? p1.x : p2.x;
        double miny0 = p1.y < p2.y ? p1.y : p2.y;
        double maxx0 = p1.x > p2.x ? p1.x : p2.x;
        double maxy0 = p1.y > p2.y ? p1.y : p2.y;

        double minx1 = p3.x < p4.x ? p3.x : p4.x;
        double miny1 = p3.y < p4.y ? p3.y : p4.y;
        double maxx1 = p3.x > p4.x ? p3.x : p4.x;
        double maxy1 = p3.y > p4.y ? p3.y : p4.y;

        // These four values bound the overlap of the two envelopes: the larger of the minimums and
        // the smaller of the maximums.
        double intMinX = minx0 > minx1 ? minx0 : minx1;
        double intMinY = miny0 > miny1 ? miny0 : miny1;
        double intMaxX = maxx0 < maxx1 ? maxx0 : maxx1;
        double intMaxY = maxy0 < maxy1 ? maxy0 : maxy1;

        centroid.x = (intMinX + intMaxX) / 2.0D;
        centroid.y = (intMinY + intMaxY) / 2.0D;

        p1.x -= centroid.x;
        p1.y -= centroid.y;
        p2.x -= centroid.x;
        p2.y -= centroid.y;
        p3.x -= centroid.x;
        p3.y -= centroid.y;
        p4.x -= centroid.x;
        p4.y -= centroid.y;
    }

    public final PlanarPoint safeIntersection(PlanarPoint p1, PlanarPoint p2, PlanarPoint p3, PlanarPoint p4) {
        PlanarPoint intersection;
        try {
            // On NonCartesianPointException the nearest endpoint is used, taken from the same
            // translated points.
            intersection = LineIntersector.intersect(p1, p2, p3, p4);
        }
        catch(NonCartesianPointException e) {
            intersection = circumcentre(p1, p2, p3, p4);
        }
        return intersection;
    }
}
