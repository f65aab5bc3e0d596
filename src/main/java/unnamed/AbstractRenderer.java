package unnamed;

/**
 * Abstract subclass of ViewBase2 that adds no members.
 */
public abstract class AbstractRenderer extends ViewBase2 {

}
