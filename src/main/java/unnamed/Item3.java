package unnamed;

/**
 * An item a SpatialIndex holds under the box its start and end points span.
 */
public class Item3 {
    public Point2 start;
    public Point2 end;
}
