package unnamed;

/**
 * Decides by the OSM element type whether an element is kept.
 */
public interface ElementFilter {
    boolean accepts(OsmElement.ElementType type);
}
