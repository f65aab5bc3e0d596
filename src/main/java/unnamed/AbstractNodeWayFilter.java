package unnamed;

/**
 * It declares no members of its own beyond the constructor, so everything comes from BaseRule.
 */
public abstract class AbstractNodeWayFilter extends BaseRule {
    public AbstractNodeWayFilter(int width, int height) {
        super(width, height);
    }
}
