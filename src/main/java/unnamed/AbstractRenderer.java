package unnamed;

/**
 * Abstract subclass of ViewModelBase that adds no members.
 */
public abstract class AbstractRenderer extends ViewModelBase {

}
