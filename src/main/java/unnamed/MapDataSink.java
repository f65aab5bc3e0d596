package unnamed;

/**
 * Receives what an OSM XML document holds, element by element.
 */
public interface MapDataSink {
    void onBound(OsmBounds bound);

    void onNode(PositionHolder node);

    void onWay(NodeContainer way);

    void onRelation(OsmRelation relation);
}
