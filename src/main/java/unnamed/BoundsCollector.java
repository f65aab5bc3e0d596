package unnamed;

import java.util.ArrayList;

public class BoundsCollector implements Visitor4 {
    public ArrayList<Item3> items = new ArrayList<Item3>();
    public Item3 query;

    public BoundsCollector(Item3 query) {
        this.query = query;
    }

    @Override
    public void visit(Object value) {
        // Keeps each visited item whose box intersects the query box; a non-Item3 value throws
        // ClassCastException.
        Item3 candidate = (Item3) value;
        if (Envelope.boxesIntersect(candidate.start, candidate.end, query.start, query.end)) {
            items.add(candidate);
        }
    }

    public ArrayList<Item3> getItems() {
        return items;
    }
}
