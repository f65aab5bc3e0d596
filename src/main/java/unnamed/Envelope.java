/*
 * Represents an axis-aligned rectangle by its minimum and maximum x and y, with an empty state
 * encoded as maxX smaller than minX. The constructors and setBounds order each pair so that min
 * never exceeds max. The expand methods grow the box to cover points or other boxes, and the
 * contains and intersects tests report false once either side is empty. Two static helpers test
 * the bounding boxes of segments without building an Envelope, while equals, hashCode and
 * compareTo let envelopes serve as keys and be sorted.
 */
package unnamed;

import java.io.Serializable;

public class Envelope implements Comparable, Serializable {
    public double maxY;
    public double minX;
    public double maxX;
    public double minY;

    /**
     * Tests whether p lies inside the box spanned by segment a-b, borders included; a and b may
     * come in any order, since each bound takes the smaller or larger of the two coordinates.
     */
    public static boolean isPointInSegmentBox(PlanarPoint a, PlanarPoint b, PlanarPoint p) {
        return (p.x >= (a.x < b.x ? a.x : b.x)) &&
                (p.x <= (a.x > b.x ? a.x : b.x)) &&
                (p.y >= (a.y < b.y ? a.y : b.y)) &&
                (p.y <= (a.y > b.y ? a.y : b.y));
    }

    /**
     * Reports whether the box spanned by a1-a2 overlaps the box spanned by b1-b2, with touching
     * edges counting as overlap. The x ranges are checked first, so the y work is skipped when
     * they already separate; x ranges 0..2 and 3..5 return false at the first test.
     */
    public static boolean boxesIntersect(PlanarPoint a1, PlanarPoint a2, PlanarPoint b1, PlanarPoint b2) {
        double minax = Math.min(b1.x, b2.x);
        double maxax = Math.max(b1.x, b2.x);
        double minbx = Math.min(a1.x, a2.x);
        double maxbx = Math.max(a1.x, a2.x);
        if (minbx > maxax) return false;
        if (maxbx < minax) return false;
        double minay = Math.min(b1.y, b2.y);
        double maxay = Math.max(b1.y, b2.y);
        double minby = Math.min(a1.y, a2.y);
        double maxby = Math.max(a1.y, a2.y);
        if (minby > maxay) return false;
        return !(maxby < minay);
    }

    /**
     * Starts empty, so the first expandByXY or expandByEnvelope call sets the bounds outright
     * instead of widening them.
     */
    public Envelope() {
        reset();
    }

    public void reset() {
        setNull();
    }

    public Envelope(double x1, double x2, double y1, double y2) {
        setBounds(x1, x2, y1, y2);
    }

    public Envelope(PlanarPoint p1, PlanarPoint p2) {
        setBounds(p1.x, p2.x, p1.y, p2.y);
    }

    public Envelope(Envelope env) {
        copyFrom(env);
    }

    /**
     * Orders each pair so the smaller value becomes the minimum; setBounds(5, 2, 1, 3) gives x
     * 2..5 and y 1..3. Equal values take the else branches with the same outcome, so the box is
     * never empty after this call.
     */
    public void setBounds(double x1, double x2, double y1, double y2) {
        if (x1 < x2) {
            this.minX = x1;
            this.maxX = x2;
        } else {
            this.minX = x2;
            this.maxX = x1;
        }
        if (y1 < y2) {
            this.minY = y1;
            this.maxY = y2;
            return;
        }
        this.minY = y2;
        this.maxY = y1;
    }

    public void copyFrom(Envelope clone) {
        minX = clone.minX;
        maxX = clone.maxX;
        minY = clone.minY;
        maxY = clone.maxY;
    }

    /**
     * Only the x bounds decide emptiness; setNull stores minX 0 and maxX -1 so that this test
     * holds.
     */
    public boolean isNull() {
        return maxX < minX;
    }

    public boolean intersects(Envelope env) {
        return !isNull() && !env.isNull() && !(env.minX > maxX) && !(env.maxX < minX) && !(env.minY > maxY) && !(env.maxY < minY);
    }

    public void setNull() {
        minX = 0.0d;
        maxX = -1.0d;
        minY = 0.0d;
        maxY = -1.0d;
    }

    public boolean containsCoord(PlanarPoint p) {
        return containsPoint(p);
    }

    public boolean containsBox(Envelope env) {
        return containsEnvelope(env);
    }

    /**
     * Inclusive on all four edges, so a point on the border counts as inside.
     */
    public boolean containsXY(double x, double y) {
        return !isNull() && x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public boolean containsPoint(PlanarPoint p) {
        return containsXY(p.x, p.y);
    }

    public boolean containsEnvelope(Envelope env) {
        return !isNull() && !env.isNull() && env.getMinX() >= minX && env.getMaxX() <= maxX && env.getMinY() >= minY && env.getMaxY() <= maxY;
    }

    /**
     * An empty box collapses to the single point, and after that each bound only moves outward.
     * Expanding an empty box by (3, 4) and then by (1, 6) gives x 1..3 and y 4..6.
     */
    public void expandByXY(double x, double y) {
        if (isNull()) {
            minX = x;
            maxX = x;
            minY = y;
            maxY = y;
            return;
        }
        if (x < minX) {
            minX = x;
        }
        if (x > maxX) {
            maxX = x;
        }
        if (y < minY) {
            minY = y;
        }
        if (y > maxY) {
            maxY = y;
        }
    }

    public void expandByPoint(PlanarPoint p) {
        expandByXY(p.x, p.y);
    }

    /**
     * An empty other leaves this box untouched, and an empty this box takes the other's bounds
     * wholesale, so the 0 and -1 markers never leak into a real bound.
     */
    public void expandByEnvelope(Envelope other) {
        if (other.isNull()) {
            return;
        }
        if (isNull()) {
            minX = other.getMinX();
            maxX = other.getMaxX();
            minY = other.getMinY();
            maxY = other.getMaxY();
            return;
        }
        if (other.minX < minX) {
            minX = other.minX;
        }
        if (other.maxX > maxX) {
            maxX = other.maxX;
        }
        if (other.minY < minY) {
            minY = other.minY;
        }
        if (other.maxY > maxY) {
            maxY = other.maxY;
        }
    }

    /**
     * Returns 0 instead of the raw -1 difference that the empty markers would produce; getWidth
     * does the same.
     */
    public double getHeight() {
        if (isNull()) {
            return 0.0d;
        }
        return maxY - minY;
    }

    public double getWidth() {
        if (isNull()) {
            return 0.0d;
        }
        return maxX - minX;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    /**
     * Empty envelopes sort first. Others are compared by minX, then minY, maxX, maxY. A
     * non-Envelope argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        Envelope otherEnvelope = (Envelope) o;
        if (isNull()) {
            if (otherEnvelope.isNull()) {
                return 0;
            }
            return -1;
        } else if (otherEnvelope.isNull()) {
            return 1;
        } else {
            if (minX < otherEnvelope.minX) {
                return -1;
            }
            if (minX > otherEnvelope.minX) {
                return 1;
            }
            if (minY < otherEnvelope.minY) {
                return -1;
            }
            if (minY > otherEnvelope.minY) {
                return 1;
            }
            if (maxX < otherEnvelope.maxX) {
                return -1;
            }
            if (maxX > otherEnvelope.maxX) {
                return 1;
            }
            if (maxY < otherEnvelope.maxY) {
                return -1;
            }
            if (maxY > otherEnvelope.maxY) {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public String toString() {
        return "Env[" + minX + " : " + maxX + ", " + minY + " : " + maxY + "]";
    }

    @Override
    public int hashCode() {
        // Combines the hashes of minX, maxX, minY and maxY in that order, multiplying by 37 at
        // each step, so swapping two bounds usually changes the result.
        return (((((629 + PlanarPoint.hash(minX)) * 37) + PlanarPoint.hash(maxX)) * 37) + PlanarPoint.hash(minY)) * 37 + PlanarPoint.hash(maxY);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Envelope)) {
            return false;
        }
        Envelope otherEnvelope = (Envelope) other;
        // Any two empty boxes are equal, whatever numbers they store.
        if (isNull()) {
            return otherEnvelope.isNull();
        }
        // Uses ==, so bounds holding NaN never compare equal, while 0.0 and -0.0 do.
        return maxX == otherEnvelope.getMaxX() && maxY == otherEnvelope.getMaxY() && minX == otherEnvelope.getMinX() && minY == otherEnvelope.getMinY();
    }
}
