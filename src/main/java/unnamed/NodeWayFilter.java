/*
 * Accepts a tag list when the zoom level lies between the inherited kind and mode values and the
 * inherited bounds support the element type. The type is nodes for acceptsTarget and ways for
 * acceptsTargetWith, which also requires the style to match the closed state. The tag matcher must
 * accept the whole list or any single pair.
 */
package unnamed;

import java.util.List;

public class NodeWayFilter extends LayerGroup {
    public final TagMatcher tagMatcher;

    public NodeWayFilter(FilterContext filterContext, TagMatcher tagMatcher) {
        super(filterContext);
        this.tagMatcher = tagMatcher;
    }

    @Override
    public boolean acceptsTarget(List<KeyValuePair> target, byte zoomLevel) {
        return kind <= zoomLevel
				&& mode >= zoomLevel
				&& this.bounds.supports(ElementType.NODE)
                && matchesAny(target);
    }

    @Override
    public boolean acceptsTargetWith(List<KeyValuePair> target, byte zoomLevel, ClosedState with) {
        return kind <= zoomLevel
                && mode >= zoomLevel
                && this.bounds.supports(ElementType.WAY)
                && this.style.matches(with)
                && matchesAny(target);
    }

    /**
     * Tries the whole-list match first and then each pair; an empty list can pass only through
     * matchesAll.
     */
    public final boolean matchesAny(List<KeyValuePair> target) {
        if (tagMatcher.matchesAll(target)) {
            return true;
        }
        for (int i = 0, n = target.size(); i < n; i++) {
            if (tagMatcher.matches(target.get(i))) {
                return true;
            }
        }
        return false;
    }
}
