package unnamed;

/**
 * Immutable segment from start to end. Equality and hash depend on direction, so a reversed
 * segment is not equal.
 */
public final class LineSegment3 {
    public final MapPoint start;
    public final MapPoint end;

    /**
     * Constructs a <code>LineSegment3</code> between the given points.
     *
     * @param start the beginning point of the line segment
     * @param end   the ending point of the line segment
     */
    public LineSegment3(MapPoint start, MapPoint end) {
        this.start = start;
        this.end = end;
    }

    public double getAngle() {
        return start.angleTo(end);
    }

    /**
     * Computes the angle that this LineSegment makes with another.
     *
     * @param other the LineSegment to compute the angle with
     * @return the angle in degrees
     */
    public double angleWith(LineSegment3 other) {
        // Both angles are measured from end toward start. The difference is wrapped into [-180,
        // 180): for example, 350 becomes -10 and exactly 180 becomes -180.
        double angle1 = Math.atan2(start.y - end.y, start.x - end.x);
        double angle2 = Math.atan2(other.start.y - other.end.y, other.start.x - other.end.x);
        double angle = Math.toDegrees(angle1 - angle2);
        if (angle <= -180) {
            angle += 360;
        }
        if (angle >= 180) {
            angle -= 360;
        }
        return angle;
    }


    /**
     * Returns the point at distance delta_x along the line. The sign of delta_x is lost when it is
     * squared, except in the vertical case.
     */
    public MapPoint pointAtDistance(double delta_x) {

        double p;
        // A vertical segment has no slope, so the point is offset along y from the endpoint with
        // the smaller y.
        if (start.x == end.x) {
            if (start.y > end.y) {
                return new MapPoint(end.x, end.y + delta_x);
            } else {
                return new MapPoint(start.x, start.y + delta_x);
            }
        } else {
            p = (end.y - start.y) / (end.x - start.x);
        }
        // Converts the distance into an x offset: delta_x / sqrt(1 + p^2). With start (0,0), end
        // (3,4) and distance 5: p = 4/3, the x offset is 3, and the result is (3,4).
        delta_x = Math.sqrt((delta_x * delta_x) / (1 + (p * p)));
        // Points the offset toward end when end lies to the left of start.
        if (end.x < start.x) {
            delta_x = -delta_x;
        }
        return new MapPoint(start.x + delta_x, start.y + (p * delta_x));

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LineSegment3)) {
            return false;
        }
        LineSegment3 other = (LineSegment3) o;
        return other.start.equals(start) &&
                other.end.equals(end);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = 31 * hash + start.hashCode();
        hash = 31 * hash + end.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return start + " " + end;
    }
}
