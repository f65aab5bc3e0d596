/*
 * Element filter that accepts only elements of type WAY. It holds no state, so the shared INSTANCE
 * serves every caller.
 */
package unnamed;

import unnamed.OsmElement.ElementType;

public final class WayTypeFilter implements ElementFilter {

    public static final WayTypeFilter INSTANCE = new WayTypeFilter();

    @Override
    public boolean accepts(final ElementType type) {
        return type == ElementType.WAY;
    }
}
