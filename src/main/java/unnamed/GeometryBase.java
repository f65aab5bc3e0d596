/*
 * Base for geometries made by a GeometryFactory, holding a lazily built envelope cache, a revision
 * taken from the factory's SRID, and arbitrary user data. Subclasses supply the envelope, points,
 * type, validity state, proximity test and copying, and this class builds ordering, equality,
 * hashing and copying on top of them. compareTo orders first by type, then by validity state, then
 * by subclass data, while equals means isCloseTo with zero tolerance. The cached envelope stays
 * until reset clears it, for example through RESET_VISITOR.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public abstract class GeometryBase implements Cloneable, Comparable, Serializable {
    public final GeometryFactory factory;
    public Envelope cachedShape;

    public int revision;
    public Object userData = null;

    public GeometryBase(GeometryFactory factory) {
        this.factory = factory;
        // The revision starts as the factory's SRID, and copy carries it over to the new geometry.
        revision = factory.getSRID();
    }

    /**
     * The envelope is built lazily and returned as a new Envelope, so callers cannot change the
     * cache. reset clears the cache.
     */
    public Envelope getShape() {
        if (cachedShape == null) {
            cachedShape = createShape();
        }
        return new Envelope(cachedShape);
    }

    public abstract Envelope createShape();

    public GeometryFactory getFactory() {
        return factory;
    }

    /**
     * A single geometry acts as a collection of one whose only child is itself, for any i.
     */
    public GeometryBase getChild(int i) {
        return this;
    }

    public int getCount() {
        return 1;
    }


    public CentreListener getTemplate() {
        return factory.getPrecisionModel();
    }


    public Object getUserData() {
        return userData;
    }

    /**
     * Compares element by element as Comparables, and the first unequal pair decides. If one side
     * runs out first, the longer side is greater, so [1,2] against [1,2,3] gives -1.
     */
    public int compareCollections(Collection a, Collection b) {
        Iterator i = a.iterator();
        Iterator j = b.iterator();

        while (i.hasNext() && j.hasNext()) {
            Comparable aElement = (Comparable) i.next();
            Comparable bElement = (Comparable) j.next();
            int comparison = aElement.compareTo(bElement);
            if (comparison != 0) {
                return comparison;
            }
        }

        if (i.hasNext()) {
            return 1;
        }
        if (j.hasNext()) {
            return -1;
        }
        return 0;
    }

    public abstract int compareData(Object o);

    public boolean isSameClass(GeometryBase s) {
        // Compares class names as strings rather than comparing the Class objects.
        return getClass().getName().equals(s.getClass().getName());
    }


    public abstract PlanarPoint[] getPoints();

    public abstract int getType();

    public abstract boolean isValidState();

    public abstract boolean isCloseTo(GeometryBase other, double tolerance);

    public abstract int getDimension();

    public abstract GeometryBase createCopy();

    public abstract void accept(GeometryComponentFilter callback);

    @Override
    public int compareTo(Object other) {
        GeometryBase otherShape = (GeometryBase) other;


        if (getType() != otherShape.getType()) {
            return getType() - otherShape.getType();
        }

        // Two same-type geometries that are both in a valid state compare as 0 without looking at
        // their data, and one in a valid state sorts before one that is not. compareData decides
        // only when neither is in a valid state.
        if (isValidState() && otherShape.isValidState()) return 0;
        if (isValidState()) return -1;
        if (otherShape.isValidState()) return 1;

        return compareData(other);
    }

    public boolean isValid() {
        return new ValidityChecker(this).check();
    }


    public void setUserData(Object userData) {
        this.userData = userData;
    }


    public boolean equals(Object other) {
        if (!(other instanceof GeometryBase)) {
            return false;
        }
        return sameAs((GeometryBase) other);
    }

    public String serialize() {
        return new Serializer().write(this);
    }

    public int hashCode() {
        // Hashes the envelope copy returned by getShape, which builds the cache on first use.
        return getShape().hashCode();
    }

    /**
     * After createCopy, the revision and userData are copied across; userData is assigned by
     * reference, so both geometries share the same object.
     */
    public GeometryBase copy() {
        GeometryBase copy = createCopy();
        copy.revision = this.revision;
        copy.userData = this.userData;

        return copy;
    }

    public boolean isWithin(PlanarPoint p1, PlanarPoint p2, double distance) {
        // A zero tolerance means exact equality through equals rather than a distance test.
        if (distance == 0.0) {
            return p1.equals(p2);
        }
        return p1.distance(p2) <= distance;
    }

    public boolean sameAs(GeometryBase other) {
        return (this == other) || this.isCloseTo(other, 0.0D);
    }

    public String toString() {
        return serialize();
    }

    public static final GeometryComponentFilter RESET_VISITOR = new GeometryComponentFilter() {
        @Override
        public void onResult(GeometryBase shape2) {
            shape2.reset();
        }
    };


    public void reset() {
        cachedShape = null;
    }


    /**
     * Returns true at the first element whose isValidState is false; an empty array gives false.
     */
    public static boolean anyInvalid(GeometryBase[] shapes) {
        for (int i = 0; i < shapes.length; i++) {
            if (!shapes[i].isValidState()) return true;
        }
        return false;
    }


    public static boolean hasNull(Object[] objects) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) return true;
        }
        return false;
    }


}
