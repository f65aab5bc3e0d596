/*
 * Wraps a GeoIndex keyed by each segment's start-to-end envelope. insert, query and remove all
 * rebuild that envelope from the segment, so a segment must keep the same endpoints between insert
 * and remove. query gathers results from searching that envelope through a BoundsCollector built
 * for the segment.
 */
package unnamed;

import java.util.List;

public class SpatialIndex {
	public GeoIndex index = new GeoIndex();
	
	public void insert(IndexedSegment item) {
		Envelope bounds = new Envelope(item.start, item.end);
		index.insert(bounds, item);
	}
	
	public void	insertAll(GraphNode nodes) {
		// Every edge of the node is indexed through insert, one envelope per edge.
		for (GraphEdge item : nodes.getEdges()) {
			insert(item);
		}
	}
	
	public List query(IndexedSegment item) {
		final Envelope searchBounds = new Envelope(item.start, item.end);
		final BoundsCollector collector = new BoundsCollector(item);
		index.search(searchBounds, collector);
		return collector.getItems();
	}
	
	public void remove(IndexedSegment item) {
		Envelope bounds = new Envelope(item.start, item.end);
		index.remove(bounds, item);
	}
}
