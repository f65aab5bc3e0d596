package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Chooses the child whose bounds grow least to take the new geometry, then the smallest one.
 */
public final class TreeParserFactory implements ParserFactory {
    @Override
    public ChildNode create(ItemHolder geometry, List nodes) {
        return (ChildNode) Collections.min(nodes, RouteDistances.byDistance(geometry.getItem()));
    }
}
