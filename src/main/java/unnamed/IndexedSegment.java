package unnamed;

/**
 * An item a SpatialIndex holds under the box its start and end points span.
 */
public class IndexedSegment {
    public PlanarPoint start;
    public PlanarPoint end;
}
