package unnamed;

import java.util.ArrayList;

public class BoundsCollector implements ItemVisitor {
    public ArrayList<IndexedSegment> items = new ArrayList<IndexedSegment>();
    public IndexedSegment query;

    public BoundsCollector(IndexedSegment query) {
        this.query = query;
    }

    @Override
    public void visit(Object value) {
        // Keeps each visited item whose box intersects the query box; a non-IndexedSegment value throws
        // ClassCastException.
        IndexedSegment candidate = (IndexedSegment) value;
        if (Envelope.boxesIntersect(candidate.start, candidate.end, query.start, query.end)) {
            items.add(candidate);
        }
    }

    public ArrayList<IndexedSegment> getItems() {
        return items;
    }
}
