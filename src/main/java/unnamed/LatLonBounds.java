/*
 * Holds a fixed box of four edge values, set once by the constructor and read through either the
 * public final fields or the matching getters.
 */
package unnamed;

/**
 * A latitude/longitude box given by its four edges, in degrees.
 */
public class LatLonBounds {
    public final double north;
    public final double west;
    public final double south;
    public final double east;

    /**
     * Every edge is 0 here, so the box is a single point at the origin.
     */
    public LatLonBounds() {
        this(0, 0, 0, 0);
    }

    /**
     * Edges are stored as given, with no check that north exceeds south or how west relates to
     * east.
     */
    public LatLonBounds(double north, double west, double south, double east) {
        this.north = north;
        this.west = west;
        this.south = south;
        this.east = east;
    }

    public double getNorth() {
        return north;
    }

    public double getWest() {
        return west;
    }

    public double getSouth() {
        return south;
    }

    public double getEast() {
        return east;
    }
}
