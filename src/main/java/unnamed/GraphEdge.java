package unnamed;

/**
 * An edge of a graph node, indexed by the box its start and end points span.
 */
public class GraphEdge extends IndexedSegment {
}
