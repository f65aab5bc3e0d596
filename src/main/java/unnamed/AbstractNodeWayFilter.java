package unnamed;

/**
 * It declares no members of its own, so everything comes from BaseRule.
 */
public abstract class AbstractNodeWayFilter extends BaseRule {
}
